// Stand-in for the AMap map SDK's camera move: this machine has no map service; it only carries
// the new camera target for the stand-in AMap.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
