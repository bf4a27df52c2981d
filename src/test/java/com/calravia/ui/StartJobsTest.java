/*
 * Drives LauncherActivity and MainActivity under Robolectric against the server and location
 * settings prepared by TestWhxApplication, with fixes fed through LocationManagerProxy.setFix.
 * Most tests first pick a place on the first-run location list that a fresh MainActivity shows,
 * and then check labels, stored values or prompts. Server replies come back on the app's own
 * threads, so every helper polls with TestUtil.waitFor rather than asserting at once. restart
 * re-runs Application.onCreate to act like a new process, which clears the app's static state.
 * tearDown resets the fix and destroys whatever activity is left.
 */
package com.calravia.ui;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ashy.earl.api.ApiManager;

import com.amap.api.location.LocationManagerProxy;
import com.calravia.data.Location;
import com.calravia.data.WhxStorage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.huijifen.android.R;
import com.pgyersdk.update.PgyUpdateManager;
import com.squareup.okhttp.Interceptor;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Start, first-run location, location prompt, change log, district picker, stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * The activity under test; restart replaces it, and a test that destroys it itself sets it to
     * null so tearDown does not destroy it a second time.
     */
    private ActivityController<MainActivity> mMain;

    @After
    public void tearDown() {
        // All null clears the fix this test set, so LocationManagerProxy goes back to the whx.*
        // System properties.
        LocationManagerProxy.setFix(null, null, null);
        if (mMain != null) {
            mMain.destroy();
        }
    }

    @Test
    public void splashThenThreeTabsByTabAndSwipe() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // The launcher waits about two seconds: at 1900 ms nothing has been started yet, and 100
        // ms more passes the point where MainActivity is started and the launcher finishes.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertNull(Shadows.shadowOf(launcher).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // Built from the launcher's own intent, so MainActivity gets whatever extras the launcher
        // put in it.
        mMain = Robolectric.buildActivity(MainActivity.class, next).setup();
        pick(list(), "杭州市");

        ViewPager pager = (ViewPager) main().findViewById(R.id.fragmentContent);
        // The tab bar is taken as R.id.home's parent, and R.id.poi and R.id.me are looked up
        // within it.
        View tabs = (View) main().findViewById(R.id.home).getParent();
        assertTrue(tabs.findViewById(R.id.home).isSelected());
        // A swipe, not a tab click, must also move the selection: page 1 selects poi and unselects
        // home.
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.findViewById(R.id.poi).isSelected());
        assertFalse(tabs.findViewById(R.id.home).isSelected());
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof FragmentPointHome);
        // A tab click moves the pager the other way round: me maps to page 2.
        tabs.findViewById(R.id.me).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(tabs.findViewById(R.id.me).isSelected());
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(2) instanceof FragmentMe);
    }

    @Test
    public void firstRunPicksDistrictFromServerCities() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = list();
        // Counts include the search header row, so 3 means two matching rows under it.
        search(list, "西湖", 3);
        pick(list, "西湖区");
        // Picking a district stores its city as well, with the ids the server's city list gives.
        Location l = WhxStorage.getInstance().getCurrentLocation();
        assertEquals("杭州市", l.city);
        assertEquals(330100, l.cityId);
        assertEquals("西湖区", l.district);
        assertEquals(330106, l.districtId);
        waitLabels("西湖区");
    }

    @Test
    public void closingFirstRunLocationClosesTheApp() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        list();
        main().findViewById(R.id.close).performClick();
        // settle, not waitFor: there is no state change to wait on, so the loops just run for a
        // second before the check.
        TestUtil.settle(1000);
        assertTrue(main().isFinishing());
        assertNull(WhxStorage.getInstance().getCurrentLocation());
    }

    @Test
    public void searchFiltersCitiesAndDistricts() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = list();
        // header + 4 cities + 15 districts
        TestUtil.waitFor(() -> list.getAdapter().getItemCount() == 20);
        // Each count includes the header: 上海 matches one city, and 深圳 matches nothing, so only the
        // header is left; empty text restores the full 20.
        search(list, "上海", 2);
        assertNotNull(row(list, "上海市"));
        search(list, "城区", 6);
        assertNotNull(row(list, "上城区"));
        assertNotNull(row(list, "东城区"));
        assertNotNull(row(list, "西城区"));
        search(list, "深圳", 1);
        search(list, "", 20);

        // A late result of an earlier text doesn't replace the list of the newer (here empty) one.
        EditText box = (EditText) list.getChildAt(0).findViewById(R.id.searchEdit);
        // Both texts are set before any reply is handled; settle gives the 西湖 result time to
        // arrive, and the count must still be the unfiltered 20.
        box.setText("西湖");
        box.setText("");
        TestUtil.settle(500);
        assertEquals(20, list.getAdapter().getItemCount());
        // Refreshed cities while filtered: the full list again.
        search(list, "西湖", 3);
        ((FragmentLocation) main().getSupportFragmentManager().findFragmentById(R.id.fragmentMainContent)).onRefresh();
        // Waiting for the 杭州市 row as well as the count makes sure the rows are laid out again, not
        // only counted by the adapter.
        TestUtil.waitFor(() -> list.getAdapter().getItemCount() == 20 && row(list, "杭州市") != null);
    }

    @Test
    public void searchFindsACityWithNoAreaList() {
        // The server leaves out 上海市's area list.
        Interceptor noAreas = TestUtil.editReply(d -> {
            // A reply whose data has no cityList is left as it is.
            for (JsonElement c : d.has("cityList") ? d.getAsJsonArray("cityList") : new JsonArray()) {
                if ("上海市".equals(c.getAsJsonObject().get("name").getAsString())) c.getAsJsonObject().remove("areaList");
            }
        });
        // Added before MainActivity is built so the first city request passes through it; the
        // finally block removes it because ApiManager is not among the singletons
        // TestWhxApplication clears, so the client outlives this test.
        ApiManager.getInstance().obtainInnerClient().interceptors().add(noAreas);
        try {
            mMain = Robolectric.buildActivity(MainActivity.class).setup();
            // With no area list the city still matches: header plus 上海市.
            search(list(), "上海", 2);
            assertNotNull(row(list(), "上海市"));
        } finally {
            ApiManager.getInstance().obtainInnerClient().interceptors().remove(noAreas);
        }
    }

    @Test
    public void otherListedCityPromptsAndOkSwitches() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        pick(list(), "杭州市");
        // A new process with a fix in another city than the stored one; MainActivity then asks
        // through the QueryDialog fragment.
        restart(true, "广东省", "广州市", "天河区");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(440100, WhxStorage.getInstance().getCurrentLocation().cityId);
        waitLabels("广州市");
    }

    @Test
    public void fixWhileInBackgroundPromptsOnReturn() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        pick(list(), "杭州市");
        restart(true);
        // Sends the activity to the background as the system does: pause, save state, stop.
        mMain.pause().saveInstanceState(new Bundle()).stop();
        LocationManagerProxy.setFix("广东省", "广州市", "天河区");
        // The fix arrives while the activity is stopped; idle runs the posted delivery before the
        // activity comes back.
        idle();
        mMain.restart().resume();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(440100, WhxStorage.getInstance().getCurrentLocation().cityId);
    }

    @Test
    public void promptOnlyOnceForOtherCityInList() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        pick(list(), "杭州市");
        // A fix in the stored city, or in 深圳市, which the search showed is not in the server's
        // list, gives no prompt.
        String[][] noPrompt = {{"浙江省", "杭州市", "西湖区"}, {"广东省", "深圳市", "南山区"}};
        for (String[] fix : noPrompt) {
            restart(true, fix[0], fix[1], fix[2]);
            assertNull(query());
        }
        // 上海市 is listed and differs, so it prompts; declining keeps 杭州市 stored.
        restart(true, "上海市", "上海市", null);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("杭州市", WhxStorage.getInstance().getCurrentLocation().city);
        // restart(false) keeps the app's static state from the refusal, which a new process would
        // have cleared, so no second prompt comes.
        restart(false, "北京市", "北京市", null);
        assertNull(query());
    }

    @Test
    public void changeLogShowsOnce() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        // The change log shows on a first start without any place being picked.
        TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogChangeLog);
        DialogChangeLog log = (DialogChangeLog) ShadowDialog.getLatestDialog();
        log.findViewById(R.id.ok).performClick();
        assertFalse(log.isShowing());
        // After OK, an in-process restart must neither show a new dialog nor report the log as
        // still due: asking WhxStorage directly gives false.
        restart(false);
        Boolean[] show = {null};
        // The answer comes back through a callback; the one-element array carries it out of the
        // lambda.
        WhxStorage.getInstance().shouldShowChangeLogAsync(0, (type, rst) -> show[0] = (Boolean) rst.okRst);
        TestUtil.waitFor(() -> show[0] != null);
        assertFalse(show[0]);
        assertSame(log, ShadowDialog.getLatestDialog());
    }

    @Test
    public void districtPickerUpdatesLabelsAndIsStored() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        pick(list(), "杭州市");
        waitLabels("杭州市");
        // Clicking the home label opens DialogLocation as a child fragment of FragmentHome, tagged
        // with its class name.
        label(FragmentHome.class).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) page(FragmentHome.class).getChildFragmentManager()
                .findFragmentByTag(DialogLocation.class.getName());
        RecyclerView areas = (RecyclerView) dialog.getView().findViewById(R.id.recyclerView);
        assertEquals(5, areas.getAdapter().getItemCount()); // 全城 and Hangzhou's 4 districts
        // Picking a district closes the dialog and both labels follow it.
        pick(areas, "滨江区");
        assertFalse(dialog.isAdded());
        waitLabels("滨江区");

        // A new process reads the picked district back from storage.
        restart(true);
        waitLabels("滨江区");
    }

    @Test
    public void crashReachesPgyerAndUpdateIsRegisteredWhileMainLives() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        // Update registration follows MainActivity's life: registered after setup, unregistered by
        // destroy.
        assertTrue(PgyUpdateManager.isRegistered());
        mMain.destroy();
        mMain = null;
        assertFalse(PgyUpdateManager.isRegistered());

        Throwable[] passedOn = {null};
        // This handler only records what reaches it; the onCreate below installs the app's handler
        // in front of it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
        RuntimeEnvironment.getApplication().onCreate(); // a process starts with a system handler set
        RuntimeException crash = new RuntimeException("crash");
        OutOfMemoryError error = new OutOfMemoryError();
        // Both a RuntimeException and an Error must be reported and then passed on to the earlier
        // handler unchanged.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, passedOn[0]);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        assertSame(error, passedOn[0]);
        // Reports are logged under the tag PgyCrashManager in order; the Error is logged as the
        // cause of another throwable, not as itself.
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("PgyCrashManager");
        assertSame(crash, reports.get(0).throwable);
        assertSame(error, reports.get(1).throwable.getCause());
    }

    // ---- helpers

    private MainActivity main() {
        return mMain.get();
    }

    /** Opens MainActivity again, in the same process or in a new one (fresh app singletons), with the location fix given. */
    private void restart(boolean newProcess, String... fix) {
        mMain.destroy();
        if (newProcess) {
            // Re-running onCreate on the same Application is what makes TestWhxApplication clear
            // the singletons.
            RuntimeEnvironment.getApplication().onCreate();
        }
        // With no fix given, whatever fix is set already stays.
        if (fix.length > 0) {
            LocationManagerProxy.setFix(fix[0], fix[1], fix[2]);
        }
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
    }

    private void answer(int button) {
        TestUtil.waitFor(() -> query() != null);
        ((AlertDialog) query().getDialog()).getButton(button).performClick();
        idle();
    }

    private DialogFragment query() {
        // findFragmentByTag gives null while no prompt is shown, which answer and the no-prompt
        // checks rely on.
        return (DialogFragment) main().getSupportFragmentManager().findFragmentByTag("QueryDialog");
    }

    /** The first-run location screen's list, once the server's cities are in. */
    private RecyclerView list() {
        RecyclerView list = (RecyclerView) main().findViewById(R.id.recyclerView);
        // The search header is item 0 even when nothing matches, so a count above 1 means cities
        // have arrived.
        TestUtil.waitFor(() -> list.getAdapter().getItemCount() > 1);
        return list;
    }

    private static void search(RecyclerView list, String text, int rows) {
        // The search box sits in the header row, which must be laid out as child 0.
        EditText box = (EditText) list.getChildAt(0).findViewById(R.id.searchEdit);
        box.setText(text);
        TestUtil.waitFor(() -> list.getAdapter().getItemCount() == rows);
    }

    private static void pick(RecyclerView list, String name) {
        // Waits until a row showing the name is laid out, since the list fills asynchronously.
        TestUtil.waitFor(() -> row(list, name) != null);
        row(list, name).performClick();
        idle();
    }

    /** The list row (not the search header) showing the text, or null. */
    private static View row(RecyclerView list, String text) {
        // Only laid-out children are looked at, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // The header is skipped because its search box can hold the very text searched for.
            if (child.findViewById(R.id.searchEdit) == null && shows(child, text)) {
                return child;
            }
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        // Depth-first: true if v or any TextView under it shows exactly this text; an EditText
        // counts too, being a TextView.
        if (v instanceof TextView) {
            return text.equals(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Fragment page(Class<?> type) {
        // The pages are child fragments of the fragment in R.id.fragmentMainContent; gives the
        // first of the type, or null when none matches.
        Fragment entry = main().getSupportFragmentManager().findFragmentById(R.id.fragmentMainContent);
        for (Fragment f : entry.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    private TextView label(Class<?> type) {
        Fragment page = page(type);
        // Null until the page and its view exist, so waitFor keeps retrying rather than failing on
        // a null.
        return page == null || page.getView() == null ? null
                : (TextView) page.getView().findViewById(R.id.location);
    }

    /** The home and the points location labels both show the place. */
    private void waitLabels(String place) {
        // Each label gets its own 10 s wait, one after the other.
        for (Class<?> type : new Class<?>[]{FragmentHome.class, FragmentPointHome.class}) {
            TestUtil.waitFor(() -> label(type) != null && place.equals(label(type).getText().toString()));
        }
    }

    private static void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        int y = v.getHeight() - 10; // below the banner, which takes swipes itself
        // Starts 10 px in from the right edge and moves left in five steps of 1/8 width, 10 ms
        // apart: on an 800 px pager, 790 down to 290 in 60 ms.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() - 10, y, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    v.getWidth() - 10 - i * v.getWidth() / 8, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP,
                v.getWidth() - 10 - 5 * v.getWidth() / 8, y, 0));
        idle();
    }
}
