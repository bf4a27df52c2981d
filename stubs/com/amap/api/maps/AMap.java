// Stand-in for the AMap map SDK's map controller: this machine has no map service or tiles. It
// keeps the markers and the camera target (readable by tests) and has the stand-in MapView draw
// them; a marker's info window is the adapter's view, shown as a child of the MapView.
package com.amap.api.maps;

import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    private final MapView mMapView;
    private final List<Marker> mMarkers = new ArrayList<>();
    private LatLng mCameraTarget;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private Marker mInfoWindowMarker;
    private View mInfoWindow;

    AMap(MapView mapView) {
        mMapView = mapView;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        mMapView.invalidate();
        return marker;
    }

    /**
     * Moves at once; there is nothing to animate.
     */
    public void animateCamera(CameraUpdate update) {
        mCameraTarget = update.target;
        mMapView.invalidate();
    }

    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public LatLng getCameraTarget() {
        return mCameraTarget;
    }

    public Marker getInfoWindowMarker() {
        return mInfoWindowMarker;
    }

    /**
     * Called by Marker.showInfoWindow: replaces the shown window with the adapter's
     * getInfoWindow view, or else its getInfoContents view. Clicking it reaches the listener.
     */
    public void showInfoWindow(final Marker marker) {
        if (mInfoWindow != null) {
            mMapView.removeView(mInfoWindow);
        }
        mInfoWindow = null;
        mInfoWindowMarker = marker;
        if (mInfoWindowAdapter != null) {
            View view = mInfoWindowAdapter.getInfoWindow(marker);
            mInfoWindow = view != null ? view : mInfoWindowAdapter.getInfoContents(marker);
        }
        // With no adapter, or both adapter methods giving null, nothing is shown here, where the
        // SDK shows its default window with the marker's title and snippet.
        if (mInfoWindow != null) {
            mInfoWindow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnInfoWindowClickListener != null) {
                        mOnInfoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
            mMapView.showInfoWindow(mInfoWindow);
        }
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
}
