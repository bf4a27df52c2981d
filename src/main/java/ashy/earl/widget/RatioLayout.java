/*
 * A FrameLayout that derives one side of its measured size from the other, using a width-to-height
 * ratio read from XML attributes. init parses the ratio string once, during construction, into
 * mRatio and also reads the fit mode. onMeasure then rewrites one incoming MeasureSpec as EXACTLY
 * before FrameLayout measures its children as usual.
 */
package ashy.earl.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ashy.earl.common.R;

/**
 * 带比例的FrameLayout
 */

public class RatioLayout extends FrameLayout {
    private static final String DEFAULT_RATIO_STR = "1:1";
    private static final float DEFAULT_RATIO = 1.0f;
    private static final int RATIO_MODE_FIT_WIDTH = 0;
    private static final int RATIO_MODE_FIT_HEIGHT = 1;
    /**
     * Compared against the integer read from rl_ratio_mode; FIT_MATCH_SIDE (2) is used when the
     * attribute is unset.
     */
    private static final int RATIO_MODE_FIT_MATCH_SIDE = 2;
    /**
     * 真实比例值
     */
    private float mRatio = -1f;
    /**
     * 比例自适应模式
     */
    private int mRatioMode;

    public RatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, context, 0);
    }

    private void init(AttributeSet attrs, Context context, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.RatioLayout, defStyle, 0);

        mRatioMode = a.getInt(R.styleable.RatioLayout_rl_ratio_mode, RATIO_MODE_FIT_MATCH_SIDE);
        String ratioStr = a.getString(R.styleable.RatioLayout_rl_ratio);
        if (TextUtils.isEmpty(ratioStr)) {
            ratioStr = DEFAULT_RATIO_STR;
        }
        // The string must be two integers joined by one colon: "16:9" gives 16f/9 ≈ 1.778, while
        // "16:9:1" (three parts) or "a:b" (NumberFormatException) falls back to 1.0.
        String[] parts = ratioStr.split(":");
        if (parts == null || parts.length != 2) {
            mRatio = DEFAULT_RATIO;
        } else {
            try {
                int left = Integer.valueOf(parts[0]);
                int right = Integer.valueOf(parts[1]);
                // Casting left to float first avoids integer division, which would turn 16/9 into
                // 1.
                mRatio = (float) left / right;
            } catch (NumberFormatException e) {
                mRatio = DEFAULT_RATIO;
            }
        }
        // Returns the TypedArray for reuse; it must not be read after this.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRatio == -1f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int wMode = MeasureSpec.getMode(widthMeasureSpec);
            int hMode = MeasureSpec.getMode(heightMeasureSpec);
            // Follows whichever side the parent fixed: width 320 EXACTLY with ratio 16:9 gives
            // height 320/1.778 = 180 EXACTLY. If neither side is EXACTLY, both specs pass through
            // unchanged.
            if (mRatioMode == RATIO_MODE_FIT_MATCH_SIDE) {
                if (wMode == MeasureSpec.EXACTLY) {
                    //宽固定，长由比例确定
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) (MeasureSpec.getSize(widthMeasureSpec) / mRatio),
                            MeasureSpec.EXACTLY);
                } else if (hMode == MeasureSpec.EXACTLY) {
                    //高固定，宽由比例确定
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) (MeasureSpec.getSize(heightMeasureSpec) * mRatio),
                            MeasureSpec.EXACTLY);
                }
            } else if (mRatioMode == RATIO_MODE_FIT_WIDTH) {
                // Uses the width size whatever its mode, so an UNSPECIFIED width of 0 yields
                // height 0; the int cast truncates, e.g. 100/1.5 = 66.67 becomes 66.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) (MeasureSpec.getSize(widthMeasureSpec) / mRatio),
                        MeasureSpec.EXACTLY);
            } else if (mRatioMode == RATIO_MODE_FIT_HEIGHT) {
                // Mirror of FIT_WIDTH: height 180 with ratio 16:9 gives width 320.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) (MeasureSpec.getSize(heightMeasureSpec) * mRatio),
                        MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
