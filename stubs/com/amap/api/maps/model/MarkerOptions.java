// Stand-in for the AMap map SDK's marker builder: this machine has no map service; the stand-in
// AMap turns these options into a Marker it keeps.
package com.amap.api.maps.model;

public class MarkerOptions {
    private LatLng mPosition;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    /**
     * The stand-in map draws no labels: the title and snippet are not kept.
     */
    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
