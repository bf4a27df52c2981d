/*
 * Walks the app as a user first meets it under Robolectric, with native graphics on a 360 by 640
 * dp xhdpi screen: splash, change log, location pick, home, points and me. Each stage goes through
 * show, which lets pending work settle, draws the root view into a bitmap, saves it as a PNG and
 * prints the visible texts. start sets the province and city properties only when no city is given
 * and clears only the properties it set.
 */
package com.calravia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huijifen.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the app as a user meets it (TestWhxApplication has started the replacement
 * server and set whx.baseUrl), prints the texts of each screen and writes it to target/screens.
 * The location stand-in reports Hangzhou unless whx.city etc. are given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Properties a caller passed in are kept, and the finally block clears only values this
        // method set.
        boolean ownFix = System.getProperty("whx.city") == null;
        if (ownFix) {
            System.setProperty("whx.province", "浙江省");
            System.setProperty("whx.city", "杭州市");
        }
        try {
            LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
            show(launcher.getWindow().getDecorView(), "splash");
            // Two seconds of looper time let the splash start its next activity; MainActivity is
            // then built from that intent, so any extras carry over.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

            // The change log dialog appears only after MainActivity is set up, and it is dismissed
            // before the location screen is read.
            TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogChangeLog);
            Dialog changeLog = ShadowDialog.getLatestDialog();
            show(changeLog.getWindow().getDecorView(), "changelog");
            changeLog.findViewById(R.id.ok).performClick();

            // First run: pick the located city in the location screen.
            TestUtil.waitFor(() -> text(main, R.id.name).length() > 0);
            show(main, "location");
            main.findViewById(R.id.name).performClick();

            // The home screen's location view appearing marks the end of the location pick.
            TestUtil.waitFor(() -> main.findViewById(R.id.location) != null);
            show(main, "home");
            // The tab buttons are found through the parent of the home tab.
            View tabs = (View) main.findViewById(R.id.home).getParent();
            tabs.findViewById(R.id.poi).performClick();
            show(main, "points");
            tabs.findViewById(R.id.me).performClick();
            show(main, "me");
        } finally {
            if (ownFix) {
                System.clearProperty("whx.province");
                System.clearProperty("whx.city");
            }
        }
    }

    private static CharSequence text(Activity a, int id) {
        View v = a.findViewById(id);
        // A missing view or one that shows no text gives an empty text, so the wait keeps polling.
        return v instanceof TextView ? ((TextView) v).getText() : "";
    }

    private static void show(Activity a, String name) throws Exception {
        show(a.getWindow().getDecorView(), name);
    }

    /** Lets loads and images settle, writes the PNG (drawing ends any page scroll) and prints the
     * texts on screen. */
    private static void show(View root, String name) throws Exception {
        // Twenty rounds of 100 ms looper time plus 50 ms of real sleep give posted work and
        // background loads time to finish before drawing.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // The root must already be laid out, because a zero width or height would make
        // createBitmap fail.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name);
        print(root);
    }

    private static void print(View v) {
        // Hidden or off-screen views are skipped with their whole subtree; a TextView with text is
        // printed, and a group is searched recursively.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i));
            }
        }
    }
}
