// Stand-in for the outside com.jp.wheelview WheelView widget (only its Data and R are in the app):
// a small working wheel. It draws each Data.getText() row, itemNumber rows high, the middle row in
// the selected style between two lines; a drag or fling moves the rows, selecting(index, text)
// reports the middle row while moving and endSelect(index, text) once it settles. Reads the
// WheelView styleable attrs (noEmpty is accepted and has no effect).
package com.jp.wheelview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {
    private final List<Data> mData = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mNormalColor, mSelectedColor, mLineColor, mItemNumber;
    private float mNormalSize, mSelectedSize, mUnitHeight, mLineHeight, mMaskHeight;
    private boolean mEnable;
    /** Scroll position in pixels; row i is in the middle at i * mUnitHeight. */
    private float mScroll;
    private int mSelected;
    /** The row selected when the finger went down; endSelect fires only if the wheel left it. */
    private int mDownRow;
    private float mLastY;
    private VelocityTracker mVelocity;
    private ValueAnimator mAnimator;
    private OnSelectListener mListener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WheelView);
        mNormalColor = a.getColor(R.styleable.WheelView_normalTextColor, 0xFF999999);
        mNormalSize = a.getDimension(R.styleable.WheelView_normalTextSize, px(TypedValue.COMPLEX_UNIT_SP, 14));
        mSelectedColor = a.getColor(R.styleable.WheelView_selectedTextColor, 0xFF333333);
        mSelectedSize = a.getDimension(R.styleable.WheelView_selectedTextSize, px(TypedValue.COMPLEX_UNIT_SP, 16));
        mUnitHeight = a.getDimension(R.styleable.WheelView_unitHight, px(TypedValue.COMPLEX_UNIT_DIP, 40));
        mItemNumber = a.getInt(R.styleable.WheelView_itemNumber, 5);
        mLineColor = a.getColor(R.styleable.WheelView_lineColor, 0xFFDDDDDD);
        mLineHeight = a.getDimension(R.styleable.WheelView_lineHeight, px(TypedValue.COMPLEX_UNIT_DIP, 1));
        mMaskHeight = a.getDimension(R.styleable.WheelView_maskHight, 0);
        mEnable = a.getBoolean(R.styleable.WheelView_isEnable, true);
        a.recycle();
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    private float px(int unit, float value) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    /** Copies the rows; the selection stays, moved onto the last row if the list got shorter. */
    public void setData(ArrayList<? extends Data> data) {
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        setDefault(mSelected);
    }

    /** Selects a row without calling the listener. Out-of-range indexes are clamped. */
    public void setDefault(int index) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mSelected = Math.max(0, Math.min(index, mData.size() - 1));
        mScroll = mSelected * mUnitHeight;
        invalidate();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mListener = listener;
    }

    private int middleRow() {
        return Math.max(0, Math.min(Math.round(mScroll / mUnitHeight), mData.size() - 1));
    }

    private void scrollTo(float scroll) {
        mScroll = Math.max(0, Math.min(scroll, (mData.size() - 1) * mUnitHeight));
        int row = middleRow();
        if (row != mSelected && !mData.isEmpty()) {
            mSelected = row;
            if (mListener != null) {
                mListener.selecting(row, mData.get(row).getText());
            }
        }
        invalidate();
    }

    /**
     * Moves the wheel to rest on the row nearest to the given scroll position, then calls
     * endSelect if that row is not the one it started from.
     */
    private void settle(float towards) {
        final int row = Math.max(0, Math.min(Math.round(towards / mUnitHeight), mData.size() - 1));
        mAnimator = ValueAnimator.ofFloat(mScroll, row * mUnitHeight);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.setDuration(250);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled && !mData.isEmpty()) {
                    mSelected = row;
                    mScroll = row * mUnitHeight;
                    if (row != mDownRow && mListener != null) {
                        mListener.endSelect(row, mData.get(row).getText());
                    }
                }
            }
        });
        mAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnable || mData.isEmpty()) {
            return false;
        }
        if (mVelocity == null) {
            mVelocity = VelocityTracker.obtain();
        }
        mVelocity.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                mDownRow = middleRow();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                scrollTo(mScroll + mLastY - event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocity.computeCurrentVelocity(1000);
                // A fling carries on for about a quarter second of its speed before it snaps.
                settle(mScroll - mVelocity.getYVelocity() * 0.25f);
                mVelocity.recycle();
                mVelocity = null;
                break;
        }
        mLastY = event.getY();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (mItemNumber * mUnitHeight);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float half = mUnitHeight / 2f;
        int middle = middleRow();
        for (int i = 0; i < mData.size(); i++) {
            float y = centerY + i * mUnitHeight - mScroll;
            if (y < -half || y > getHeight() + half) {
                continue;
            }
            mPaint.setColor(i == middle ? mSelectedColor : mNormalColor);
            mPaint.setTextSize(i == middle ? mSelectedSize : mNormalSize);
            String text = mData.get(i).getText();
            canvas.drawText(text == null ? "" : text, getWidth() / 2f,
                    y - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
        mPaint.setColor(mLineColor);
        canvas.drawRect(0, centerY - half, getWidth(), centerY - half + mLineHeight, mPaint);
        canvas.drawRect(0, centerY + half - mLineHeight, getWidth(), centerY + half, mPaint);
        if (mMaskHeight > 0) {
            mPaint.setColor(0x88FFFFFF);
            canvas.drawRect(0, 0, getWidth(), mMaskHeight, mPaint);
            canvas.drawRect(0, getHeight() - mMaskHeight, getWidth(), getHeight(), mPaint);
        }
    }

    public interface OnSelectListener {
        void endSelect(int id, String text);

        void selecting(int id, String text);
    }
}
