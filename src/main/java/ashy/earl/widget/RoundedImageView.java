/*
 * Crops a network image to a rounded rectangle or an oval and can draw a border. The constructor
 * reads radii, oval and border settings; onSizeChanged builds the clip path inset by half the
 * border width; onDraw clips the NetworkImageView drawing to that path, then strokes the same
 * path.
 */
package ashy.earl.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import ashy.earl.common.R;
import ashy.earl.imageloader.NetworkImageView;

/**
 * 圆角或椭圆的网络图片：绘制时按圆角矩形（riv_corner_radius*）或椭圆（riv_oval）裁剪，
 * 再按 riv_border_width / riv_border_color 描边。
 */
public class RoundedImageView extends NetworkImageView {
    /**
     * Eight values, an x and a y radius for each corner.
     */
    private final float[] mRadii = new float[8];
    private boolean mOval;
    private float mBorderWidth;
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        float radius = a.getDimension(R.styleable.RoundedImageView_riv_corner_radius, 0);
        // Corner order of Path.addRoundRect: top-left, top-right, bottom-right, bottom-left.
        int[] corners = {R.styleable.RoundedImageView_riv_corner_radius_top_left,
                R.styleable.RoundedImageView_riv_corner_radius_top_right,
                R.styleable.RoundedImageView_riv_corner_radius_bottom_right,
                R.styleable.RoundedImageView_riv_corner_radius_bottom_left};
        for (int i = 0; i < 4; i++) {
            // Each corner falls back to the general radius, with x and y equal. A radius of 8 with
            // top_left 0 gives [0, 0, 8, 8, 8, 8, 8, 8].
            mRadii[i * 2] = mRadii[i * 2 + 1] = a.getDimension(corners[i], radius);
        }
        mOval = a.getBoolean(R.styleable.RoundedImageView_riv_oval, false);
        mBorderWidth = a.getDimension(R.styleable.RoundedImageView_riv_border_width, 0);
        mBorderPaint.setColor(a.getColor(R.styleable.RoundedImageView_riv_border_color, Color.BLACK));
        a.recycle();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A stroke is centered on its path, so insetting by half the width keeps the whole border
        // inside the view: border 4 on a 100x100 view gives the rect 2, 2, 98, 98.
        float half = mBorderWidth / 2;
        mRect.set(half, half, w - half, h - half);
        mPath.reset();
        if (mOval) {
            mPath.addOval(mRect, Path.Direction.CW);
        } else {
            mPath.addRoundRect(mRect, mRadii, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Save and restore confine the clip to the image, so the border drawn after it is not
        // clipped.
        int save = canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
        // A stroke width of 0 would draw a hairline, so no border is drawn at all then.
        if (mBorderWidth > 0) {
            canvas.drawPath(mPath, mBorderPaint);
        }
    }
}
