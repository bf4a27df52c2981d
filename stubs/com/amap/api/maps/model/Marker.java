// Stand-in for the AMap map SDK's marker: this machine has no map service; a marker is a kept
// position, and showInfoWindow puts the map's InfoWindowAdapter view on the stand-in MapView.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Marker {
    private final AMap mMap;
    private final MarkerOptions mOptions;

    public Marker(AMap map, MarkerOptions options) {
        mMap = map;
        mOptions = options;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }
}
