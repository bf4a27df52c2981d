/*
 * Shows a map with one marker at the coordinates passed in the launching intent, and a custom info
 * window with the passed address. The MapView needs the activity's lifecycle calls, so each of
 * them is forwarded to it.
 */
package com.calravia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.huijifen.android.R;

public class MapActivity extends AppCompatActivity implements AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener {

    private static final String TAG = "MapActivity";

    public static final String KEY_LATLON = "LATLON";
    public static final String KEY_ADDRESS = "ADDRESS";

    private MapView mapView;
    private AMap aMap;
    private LatLng mLatLng;
    private String mAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        mapView = (MapView) findViewById(R.id.map);
        // The MapView must receive onCreate before getMap is called.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();

        aMap.setInfoWindowAdapter(this);
        aMap.setOnInfoWindowClickListener(this);

        Intent intent = getIntent();
        String latlonStr = intent.getStringExtra(KEY_LATLON);
        mAddress = intent.getStringExtra(KEY_ADDRESS);

        double lat = 0;
        double lon = 0;
        try {
            // format is "lon|lat"
            if (!TextUtils.isEmpty(latlonStr)) {
                String[] latLons = latlonStr.split("\\|");
                if (latLons.length >= 2) {
                    lat = Double.valueOf(latLons[1]);
                    lon = Double.valueOf(latLons[0]);
                }
            }
        } catch (NumberFormatException e) {
            // A bad number resets both values, so a half-parsed pair is never used.
            lat = lon = 0;
        }

        // A latitude of 0 means no usable position, so the map keeps its default camera and shows
        // no marker.
        if (lat != 0) {
            mLatLng = new LatLng(lat, lon);
            Marker marker = aMap.addMarker(new MarkerOptions()
                .position(mLatLng)
                .title(mAddress)
                .snippet(mAddress));
            marker.showInfoWindow();
            CameraUpdate cameraUpdate = CameraUpdateFactory.changeLatLng(mLatLng);
            aMap.animateCamera(cameraUpdate);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Returns the whole info window, built from item_location_info_window and showing mAddress.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        Log.d(TAG, "getInfoWindow() called with " + "marker = [" + marker + "]");
        View root = LayoutInflater.from(this).inflate(R.layout.item_location_info_window, mapView, false);
        TextView address = (TextView) root.findViewById(R.id.address);
        address.setText(mAddress);
        return root;
    }

    @Override
    public View getInfoContents(Marker marker) {
        Log.d(TAG, "getInfoContents() called with " + "marker = [" + marker + "]");
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Log.d(TAG, "onInfoWindowClick() called with " + "marker = [" + marker + "]");
    }
}
