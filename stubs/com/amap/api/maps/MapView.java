// Stand-in for the AMap map SDK's map view: this machine has no map service or tiles, so it is a
// plain FrameLayout that draws the markers of its AMap around the camera target and, as a
// child, the shown info window. The lifecycle calls are accepted and do nothing.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

public class MapView extends FrameLayout {
    /**
     * Pixels per degree: a street-level scale, so markers a few streets apart are apart.
     */
    private static final float PX_PER_DEGREE = 20000f;
    private final AMap mMap = new AMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public AMap getMap() {
        return mMap;
    }

    /**
     * Unlike the AMap MapView, which needs onCreate before getMap gives a working map, this one's
     * AMap exists from construction.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * The window sits just above the center, where the camera target's marker is drawn.
     */
    void showInfoWindow(View window) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        lp.bottomMargin = (int) (48 * getResources().getDisplayMetrics().density);
        addView(window, lp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        canvas.drawColor(0xFFF2EFE9);
        LatLng center = mMap.getCameraTarget();
        float r = 8 * getResources().getDisplayMetrics().density;
        for (Marker m : mMap.getMarkers()) {
            LatLng p = m.getPosition();
            if (p == null) {
                continue;
            }
            float x = w / 2f + (center == null ? 0 : (float) (p.longitude - center.longitude) * PX_PER_DEGREE);
            float y = h / 2f - (center == null ? 0 : (float) (p.latitude - center.latitude) * PX_PER_DEGREE);
            mPaint.setColor(Color.RED);
            canvas.drawCircle(x, y - r, r, mPaint);
            canvas.drawLine(x, y - r, x, y, mPaint);
        }
    }
}
