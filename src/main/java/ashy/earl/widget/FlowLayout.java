/*
 * Places visible children left to right and wraps to a new row when the next child would pass the
 * right padding. onMeasure and onLayout apply the same wrapping rule, one to size the view and one
 * to place the children, so the rows match when the final width equals the measured width. GONE
 * children take no space.
 */
package ashy.earl.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import ashy.earl.common.R;

/**
 * 流式布局：子 View 从左到右排列，一行放不下时换行。fl_space 是子 View 之间横向和纵向的间距。
 */
public class FlowLayout extends ViewGroup {
    private int mSpace;

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
        mSpace = a.getDimensionPixelSize(R.styleable.FlowLayout_fl_space, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Rows wrap at the given width; an UNSPECIFIED width never wraps.
        int maxRight = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : widthSize - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The parent's specs, minus padding, decide each child's size.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // Wraps only if the row already holds a child, so a child wider than the row still
            // gets a row of its own. With width 300, no padding, space 10 and children of width
            // 120, they go at x 0 and 130, then 260 plus 120 passes 300, so the third wraps.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + mSpace;
                rowHeight = 0;
            }
            x += w;
            // Measured before the space is added, so the trailing space is not counted in the
            // width.
            usedWidth = Math.max(usedWidth, x);
            x += mSpace;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // For the three children above, each 40 tall, the height is 40 + 10 + 40 = 90 plus
        // padding.
        int height = y + rowHeight + getPaddingBottom();
        setMeasuredDimension(resolveSize(usedWidth + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the actual width given by the parent rather than the measure spec.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + mSpace;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + mSpace;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
