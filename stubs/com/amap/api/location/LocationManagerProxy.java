// Stand-in for the AMap location SDK: this machine has no location device, so the fix is the
// province/city/district that a setting gives: setFix (tests) or else the System properties
// whx.province, whx.city and whx.district (the start). Fixes are delivered on the main thread to
// every listener whose request is running; with no fix set, nothing is delivered and requests keep
// waiting, and a later setFix reaches them. removeUpdates and destroy stop delivery.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {
    private static final List<AMapLocationListener> sRequests = new ArrayList<>();
    private static String[] sFix;

    private final List<AMapLocationListener> mListeners = new ArrayList<>();

    private LocationManagerProxy() {
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy();
    }

    /**
     * Test hook: sets the place every running and later request gets, and delivers it to the
     * running ones. All null goes back to the System properties.
     */
    public static void setFix(String province, String city, String district) {
        synchronized (sRequests) {
            sFix = province == null && city == null && district == null ? null
                    : new String[]{province, city, district};
            for (AMapLocationListener listener : sRequests) {
                deliver(listener);
            }
        }
    }

    private static String[] currentFix() {
        if (sFix != null) {
            return sFix;
        }
        String province = System.getProperty("whx.province");
        String city = System.getProperty("whx.city");
        String district = System.getProperty("whx.district");
        return province == null && city == null && district == null ? null
                : new String[]{province, city, district};
    }

    private static void deliver(final AMapLocationListener listener) {
        final String[] fix = currentFix();
        if (fix == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (sRequests) {
                    if (!sRequests.contains(listener)) {
                        return;
                    }
                }
                // Every fix delivered here carries error code 0; the SDK also delivers failed
                // fixes with a nonzero code, which this stub never does.
                listener.onLocationChanged(new AMapLocation(fix[0], fix[1], fix[2], 0));
            }
        });
    }

    /**
     * Provider, interval and distance are accepted and ignored: the fix is delivered once now and
     * again whenever setFix changes it.
     */
    public void requestLocationData(String provider, long minTime, float minDistance,
                                    AMapLocationListener listener) {
        synchronized (sRequests) {
            mListeners.add(listener);
            sRequests.add(listener);
            deliver(listener);
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        synchronized (sRequests) {
            mListeners.remove(listener);
            sRequests.remove(listener);
        }
    }

    public void destroy() {
        synchronized (sRequests) {
            sRequests.removeAll(mListeners);
            mListeners.clear();
        }
    }
}
