// Stand-in for the Pgyer update SDK: this machine has no update service, so no update is ever
// offered; it only keeps whether an activity is registered (readable by tests).
package com.pgyersdk.update;

import android.app.Activity;

public class PgyUpdateManager {
    private static boolean sRegistered;

    public static void register(Activity activity) {
        sRegistered = true;
    }

    public static void unregister() {
        sRegistered = false;
    }

    public static boolean isRegistered() {
        return sRegistered;
    }
}
