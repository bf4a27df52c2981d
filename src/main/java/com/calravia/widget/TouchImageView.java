/*
 * Draws the picture through three matrices: mBaseMatrix fits the drawable to the view, mZoomMatrix
 * holds the user's zoom and pan on top of that, and mDrawMatrix is their product passed to
 * setImageMatrix. Gesture handlers change only mZoomMatrix and then call apply, which clamps the
 * pan. fit rebuilds the base whenever the drawable or the view size changes, and a new drawable
 * also resets the zoom.
 */
package com.calravia.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import ashy.earl.imageloader.NetworkImageView;

/**
 * Network image that fits the view and zooms: pinch scales between 1x and MAX_SCALE, a double tap
 * toggles between fit and DOUBLE_TAP_SCALE, and a drag pans while zoomed. At fit scale the
 * touches go to the parent, so a ViewPager still swipes.
 */
public class TouchImageView extends NetworkImageView {
	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2.5f;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mZoomMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				// Limits each step so the total scale stays between 1 and MAX_SCALE. At scale 2, a
				// pinch factor of 3 is cut to 4/2 = 2, and a factor of 0.3 is raised to 1/2 = 0.5.
				float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
				mZoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				apply();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Scales within 1% of fit count as not zoomed, so a tap there zooms in.
				if (getScale() > 1.01f) {
					mZoomMatrix.reset();
				} else {
					// setScale replaces any earlier zoom and pan, and centers the 2.5x scale on
					// the tapped point.
					mZoomMatrix.setScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
				}
				apply();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dx and dy give how far the finger moved back since the last event, so the
				// picture moves by their negatives. apply then undoes any pan past the edges.
				mZoomMatrix.postTranslate(-dx, -dy);
				apply();
				return true;
			}
		});
	}

	/**
	 * The zoom on top of the fitted picture; 1 when not zoomed.
	 */
	public float getScale() {
		float[] values = new float[9];
		mZoomMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Can run from the super constructor, before the matrices exist.
		if (mZoomMatrix != null) {
			mZoomMatrix.reset();
			fit();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		mZoomMatrix.reset();
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		if (getParent() != null) {
			// While the picture is zoomed or more than one finger is down, the parent may not take
			// the gesture. Otherwise a one-finger drag at fit scale can become the parent's swipe.
			getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f || event.getPointerCount() > 1);
		}
		return true;
	}

	/**
	 * Centers the picture inside the view, like FIT_CENTER.
	 */
	private void fit() {
		Drawable d = getDrawable();
		// Does nothing until both a drawable and a laid-out width exist. onSizeChanged calls it
		// again once the view has a size.
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
			return;
		}
		mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		apply();
	}

	/**
	 * Keeps the zoomed picture over the view (no empty border while it is larger than the view)
	 * and shows base then zoom.
	 */
	private void apply() {
		Drawable d = getDrawable();
		if (d != null) {
			mDrawMatrix.set(mBaseMatrix);
			mDrawMatrix.postConcat(mZoomMatrix);
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mDrawMatrix.mapRect(r);
			// The first product maps the picture's bounds to find how far it overshoots the view.
			// That shift is folded into mZoomMatrix, and the product is rebuilt from the corrected
			// zoom.
			mZoomMatrix.postTranslate(clampShift(r.left, r.right, getWidth()), clampShift(r.top, r.bottom, getHeight()));
			mDrawMatrix.set(mBaseMatrix);
			mDrawMatrix.postConcat(mZoomMatrix);
		}
		setImageMatrix(mDrawMatrix);
	}

	private static float clampShift(float start, float end, int size) {
		if (end - start <= size) {
			// A side no larger than the view is centered: a 300-wide picture at left 50 in a
			// 400-wide view shifts by (400-300)/2 - 50 = 0. A wider side is pulled back when an
			// edge shows inside the view, so left 20 gives -20.
			return (size - (end - start)) / 2 - start;
		}
		return start > 0 ? -start : end < size ? size - end : 0;
	}
}
