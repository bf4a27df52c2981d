/*
 * Before the app's own setup, onCreate resets the statics named in SINGLETONS by reflection and
 * points the whx.baseUrl property at the local server. Collections are emptied, boolean fields set
 * to false and other fields set to null, so re-running onCreate gives a test a fresh process's
 * state.
 */
package com.calravia.ui;

import java.lang.reflect.Field;

/**
 * Robolectric picks this up in place of WhxApplication (its "Test" prefix). A process has one
 * application, while Robolectric makes one a test inside a long-lived sandbox: the app's
 * singletons are cleared first so each test starts like a fresh process, and the replacement
 * server is started once and the app pointed at it.
 */
public class TestWhxApplication extends WhxApplication {
    /**
     * Pairs of class name and static field name; a name that no longer matches makes every
     * onCreate throw a RuntimeException.
     */
    static final String[][] SINGLETONS = {
            {"ashy.earl.imageloader.ImageLoader", "sSelf"},
            {"com.calravia.data.WhxStorage", "sSelf"},
            {"com.calravia.util.LocationHelper", "sSelf"},
            {"com.calravia.data.RegionDbHelper", "sSelf"},
            {"com.calravia.ui.LauncherActivity", "sLauncherShowed"},
            {"com.calravia.ui.MainActivity", "sLocaitonChangeAsked"},
            // the location stand-in's running requests (of earlier tests' activities) and its fix
            {"com.amap.api.location.LocationManagerProxy", "sRequests"},
            {"com.amap.api.location.LocationManagerProxy", "sFix"},
    };

    @Override
    public void onCreate() {
        // Set before super.onCreate so the app's setup already reads the local server's URL.
        System.setProperty("whx.baseUrl", whx.server.WhxServer.start());
        try {
            for (String[] s : SINGLETONS) {
                Field f = Class.forName(s[0]).getDeclaredField(s[1]);
                f.setAccessible(true);
                // Collections are cleared in place, not nulled: LocationManagerProxy.sRequests is
                // final and is also the lock its methods synchronize on.
                if (f.get(null) instanceof java.util.Collection) {
                    ((java.util.Collection<?>) f.get(null)).clear();
                } else {
                    f.set(null, f.getType() == boolean.class ? (Object) false : null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }
}
