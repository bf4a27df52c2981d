// Stand-in for the Pgyer crash-report SDK: this machine has no report service, so a report is
// written to the log (tag PgyCrashManager) with its stack trace.
package com.pgyersdk.crash;

import android.content.Context;
import android.util.Log;

public class PgyCrashManager {
    private static final String TAG = "PgyCrashManager";

    public static void reportCaughtException(Context context, Exception e) {
        Log.e(TAG, "crash report from " + context.getPackageName(), e);
    }
}
