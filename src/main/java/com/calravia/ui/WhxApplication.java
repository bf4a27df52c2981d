package com.calravia.ui;

import android.app.Application;

import ashy.earl.imageloader.ImageLoader;

import com.huijifen.android.BuildConfig;
import com.huijifen.android.R;
import com.pgyersdk.crash.PgyCrashManager;
import com.umeng.analytics.MobclickAgent;

/**
 * Keeps a static reference to the application object for global access, then sets up the image
 * loader's default options, the analytics SDK and a crash handler when the process starts. The
 * crash handler reports each uncaught throwable to the crash service and then passes it to the
 * handler that was installed before.
 */
public class WhxApplication extends Application {

    private static WhxApplication sSelf;

    public static WhxApplication getApp() {
        return sSelf;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sSelf = this;

        initImageLoader();
        initUmeng();
        initCrashHandler();
    }

    private void initImageLoader() {
        ImageLoader.ImageOption option = new ImageLoader.ImageOption.Builder()
            .waitBeforeLoading(100)
            .scaleType(ImageLoader.ImageOption.ScaleType.CROP)
            .resetBeforeLoad(true)
            .defaultRes(R.drawable.load_default)
            .emptyRes(R.drawable.load_default)
            .cacheInMemory(true)
            .checkImageUpdate(false)
            .create();
        ImageLoader.Config config = new ImageLoader.Config.Builder(this).imageOption(option).build();
        ImageLoader.getInstance().initWithConfig(config);
    }

    private void initUmeng() {
        MobclickAgent.setDebugMode(BuildConfig.DEBUG);
        // The analytics SDK is set not to catch uncaught exceptions, so crashes pass through the
        // handler installed in initCrashHandler.
        MobclickAgent.setCatchUncaughtExceptions(false);
    }

    private void initCrashHandler() {
        // The earlier handler is captured before being replaced, so that the normal crash handling
        // still runs afterwards.
        final Thread.UncaughtExceptionHandler defaultHandle = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                if (ex instanceof Exception) {
                    PgyCrashManager.reportCaughtException(WhxApplication.this.getApplicationContext(), (Exception) ex);
                } else {
                    // Throwables that are not Exceptions (Errors) are wrapped in a
                    // RuntimeException, because the report call takes an Exception.
                    PgyCrashManager.reportCaughtException(WhxApplication.this.getApplicationContext(), new RuntimeException(ex));
                }
                ex.printStackTrace();
                defaultHandle.uncaughtException(thread, ex);
            }
        });
    }
}
