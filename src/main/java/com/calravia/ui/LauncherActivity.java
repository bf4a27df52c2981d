/*
 * Shows a splash screen for two seconds on the first launch in a process, then opens MainActivity;
 * later launches in the same process go straight to MainActivity.
 */
package com.calravia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.huijifen.android.R;

public class LauncherActivity extends Activity implements Runnable{

    private static final long LAUNCHER_DELAY = 2000;

    /**
     * Static, so it lasts for the life of the process rather than of one activity instance.
     */
    private static boolean sLauncherShowed = false;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sLauncherShowed) {
            finish();
            startActivity(new Intent(this, MainActivity.class));
        } else {
            sLauncherShowed = true;
            setContentView(R.layout.fragment_launcher);
            // This activity is itself the Runnable, so run() fires after LAUNCHER_DELAY (2000 ms)
            // unless onDestroy removes it first.
            mHandler.postDelayed(this, LAUNCHER_DELAY);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash early (back) drops the pending switch to MainActivity.
        mHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }
}
