package com.calravia.ui;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

/**
 * Waits for what the app's own loop threads (network, db) hand back to the main looper. An
 * interrupt of the waiting (main) thread does not end the wait.
 */
public final class TestUtil {
    private TestUtil() {
    }

    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in 10 s");
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // see above
                }
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
