/*
 * Polling helpers for tests: waitFor idles the main looper, checks a condition and sleeps 20 ms,
 * failing after 10 s. settle repeats single idles for a fixed time, and editReply builds an OkHttp
 * interceptor that rewrites a JSON reply's data object.
 */
package com.calravia.ui;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.robolectric.shadows.ShadowLooper;

/**
 * Waits for what the app's own loop threads (network, db) hand back to the main looper. An
 * interrupt of the waiting (main) thread does not end the wait.
 */
public final class TestUtil {
    private TestUtil() {
    }

    /** Keeps the main looper and the app's threads going for ms milliseconds. */
    public static void settle(long ms) {
        // Each waitFor(() -> true) idles once and returns at once, so this loop keeps idling
        // without sleeping until the time is up.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            waitFor(() -> true);
        }
    }

    /** A reply as the server could send it: edit changes the reply's data before the app reads it. */
    public static Interceptor editReply(Consumer<JsonObject> edit) {
        return chain -> {
            Response r = chain.proceed(chain.request());
            // The body can be read only once, so the reply is rebuilt from the edited JSON with
            // the original content type; a reply with no data object is passed on re-serialized
            // but unchanged.
            JsonObject o = JsonParser.parseString(r.body().string()).getAsJsonObject();
            if (o.has("data")) {
                edit.accept(o.getAsJsonObject("data"));
            }
            return r.newBuilder().body(ResponseBody.create(r.body().contentType(), o.toString())).build();
        };
    }

    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                ShadowLooper.idleMainLooper();
                // The condition is checked right after an idle, so one already met returns without
                // any sleep.
                if (condition.call()) {
                    return;
                }
                // Checked after the condition, so a condition met at the last moment still passes.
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
