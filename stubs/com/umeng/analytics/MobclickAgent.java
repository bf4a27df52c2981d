// Stand-in for the Umeng analytics SDK: this machine has no analytics service; its settings are
// taken and nothing is sent.
package com.umeng.analytics;

public class MobclickAgent {
    public static void setDebugMode(boolean debug) {
    }

    public static void setCatchUncaughtExceptions(boolean catchExceptions) {
    }
}
