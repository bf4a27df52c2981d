// Stand-in for the Umeng analytics SDK: this machine has no analytics service; it keeps its two
// settings and sends nothing.
package com.umeng.analytics;

public class MobclickAgent {
    private static boolean sDebugMode;
    private static boolean sCatchUncaughtExceptions = true;

    public static void setDebugMode(boolean debug) {
        sDebugMode = debug;
    }

    public static void setCatchUncaughtExceptions(boolean catchExceptions) {
        sCatchUncaughtExceptions = catchExceptions;
    }
}
