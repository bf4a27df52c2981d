/*
 * Robolectric tests of the order form's region dialog. openDialog builds MainActivity, pushes
 * FragmentPointOrder, taps its region field and finds the dialog by its class name in the form's
 * child fragment manager. drag scrolls a wheel with a synthetic touch gesture. The dialog's
 * database reads go through ShadowPausedAsyncTask's executor, which each test overrides before
 * opening the dialog. The first test runs every read at once. The second queues the reads in a
 * list that runAll drains, so OK can be pressed while lists are still pending.
 */
package com.calravia.ui;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calravia.data.OrderInfo;
import com.calravia.net.ApiGetPointGoodDetail;
import com.huijifen.android.R;
import com.jp.wheelview.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DialogPointsBuyRegionTest {
    /**
     * All three events share downTime t. MOVE and UP are at the same y, so the gesture ends with
     * no distance left to fling, and x stays at 10 throughout. With fromY 100 and toY 60 the wheel
     * moves 40 px up.
     */
    private static void drag(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, toY, 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS); // the wheel settles, then endSelect
    }

    /**
     * Set by openDialog and kept, so assertions can read the order form's sheng and postcode
     * fields after the dialog has closed.
     */
    private Fragment form;

    /** Opens the region dialog from an order form and returns its view. */
    private View openDialog() {
        OrderInfo order = new OrderInfo();
        order.colorInfo = new ApiGetPointGoodDetail.ColorInfo();
        form = FragmentPointOrder.newInstance(order);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.jumpNewFragment(form, null);
        // Lets the fragment transaction commit, so form.getView() is non-null before the region
        // view is looked up.
        ShadowLooper.idleMainLooper();
        form.getView().findViewById(R.id.region).performClick();
        // Lets the dialog's show transaction commit; before that, findFragmentByTag would find no
        // dialog.
        ShadowLooper.idleMainLooper();
        return form.getChildFragmentManager()
                .findFragmentByTag(DialogPointsBuyRegion.class.getName()).getView();
    }

    /**
     * Reads are taken from the front, so they run in the order they were queued. The list is
     * checked again on each pass, so a read queued by another read also runs. The idle after the
     * loop then delivers the results that were posted back to the main looper.
     */
    private static void runAll(List<Runnable> db) {
        while (!db.isEmpty()) db.remove(0).run();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The order form's region dialog imports regionData.txt into SQLite and fills the wheels from
     * it; dragging the province wheel one row on reloads the cities and areas of the new
     * province, and OK hands province, city and area back to the order form.
     */
    @Test
    public void dragProvinceWheelThenPickRegion() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the dialog's db reads run in place
        View dialog = openDialog();

        // unitHight is 40dp: 40 px up moves the wheel from 湖北省 to the next row, 广东省.
        drag((WheelView) dialog.findViewById(R.id.p), 100, 60);
        // Runs anything the wheel's end of selection posted, including the city and area reloads,
        // before OK is pressed.
        ShadowLooper.idleMainLooper();
        dialog.findViewById(R.id.ok).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("中国,广东省,广州市,越秀区",
                ((TextView) form.getView().findViewById(R.id.sheng)).getText().toString());
        assertEquals("510030", ((TextView) form.getView().findViewById(R.id.postcode)).getText().toString());
    }

    /** OK waits while the cities or areas of a newly picked province or city are still being read. */
    @Test
    public void okWaitsForNewProvinceAndCityLists() {
        List<Runnable> db = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(db::add); // the db reads run when runAll says
        View dialog = openDialog();
        TextView region = (TextView) form.getView().findViewById(R.id.sheng);
        String none = region.getText().toString();
        // Loads the initial province, city and area lists, so the province wheel has rows to drag
        // over.
        runAll(db);
        drag((WheelView) dialog.findViewById(R.id.p), 100, 60);
        // The province change has only queued its city read, so OK must leave the form's region
        // text unchanged.
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(none, region.getText().toString());
        runAll(db);
        // After the new province's cities are loaded, dragging the city wheel one row on queues
        // that city's area read, and OK must wait again.
        drag((WheelView) dialog.findViewById(R.id.city), 100, 60);
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(none, region.getText().toString());
        runAll(db);
        dialog.findViewById(R.id.ok).performClick();
        // The province was moved by the first drag, the city by the second, and the area is the
        // first of the freshly read list.
        assertEquals("中国,广东省,深圳市,罗湖区", region.getText().toString());
    }
}
