// Stand-in for the AMap location SDK's listener: this machine has no location device; the
// stand-in LocationManagerProxy calls onLocationChanged(AMapLocation) with the fix it was given.
// Like the SDK's, it is also a platform LocationListener.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
