/*
 * A vertical, centered tab with an icon over a label. The constructor inflates the layout into
 * this view, reads the focused and unfocused drawables and colors from XML attributes, then starts
 * unfocused; setTabFocused swaps both looks and the selected state together.
 */
package ashy.earl.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ashy.earl.common.R;

/**
 * 底部标签栏的一项：上图标下文字，选中与未选中各有一套图标和文字颜色。
 */
public class EarlTabItem extends LinearLayout {
    private ImageView mIcon;
    private TextView mName;
    private Drawable mDrawableFocus;
    private Drawable mDrawableUnfocus;
    private int mTextColorFocus;
    private int mTextColorUnfocus;

    public EarlTabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // With attach true, the layout's views become children of this LinearLayout; the layout
        // must contain the icon and name ids.
        LayoutInflater.from(context).inflate(R.layout.widget_earltabitem, this, true);
        mIcon = (ImageView) findViewById(R.id.icon);
        mName = (TextView) findViewById(R.id.name);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EarlTabItem);
        mDrawableFocus = a.getDrawable(R.styleable.EarlTabItem_ti_drawable_focus);
        mDrawableUnfocus = a.getDrawable(R.styleable.EarlTabItem_ti_drawable_unfocus);
        // These colors apply when the attributes are missing from XML.
        mTextColorFocus = a.getColor(R.styleable.EarlTabItem_ti_textcolor_focus, 0xffff5000);
        mTextColorUnfocus = a.getColor(R.styleable.EarlTabItem_ti_textcolor_unfocus, 0xff666666);
        mName.setText(a.getText(R.styleable.EarlTabItem_ti_text));
        // The array is recycled only after the label text, its last read, is taken from it.
        a.recycle();

        // Every tab starts unfocused; the page indicator later focuses the one for the current
        // page.
        setTabFocused(false);
    }

    /**
     * Switches the icon and the text color between the focused and unfocused look.
     */
    public void setTabFocused(boolean focused) {
        mIcon.setImageDrawable(focused ? mDrawableFocus : mDrawableUnfocus);
        mName.setTextColor(focused ? mTextColorFocus : mTextColorUnfocus);
        // Setting selected lets state-list backgrounds and colors in the layout follow the tab.
        setSelected(focused);
    }
}
