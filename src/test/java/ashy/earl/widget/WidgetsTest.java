/*
 * Exercises custom widgets inside real screens under Robolectric. startMain stores a current city
 * before building MainActivity. The tests then drive the entry screen's tab bar and pager, take
 * Home through a failed load and a retry by stopping and restarting the test server, and inflate
 * fragment_me and a RatioLayout to check drawn pixels and a measured size.
 */
package ashy.earl.widget;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calravia.data.Location;
import com.calravia.data.WhxStorage;
import com.calravia.ui.FragmentHome;
import com.calravia.ui.MainActivity;
import com.calravia.ui.TestUtil;
import com.huijifen.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.URI;

import whx.server.WhxServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private static MainActivity startMain() {
        // setup() runs create, start and resume, so anything the activity reads at startup must
        // already be in storage.
        Location l = new Location();
        l.city = "杭州市";
        l.cityId = 330100;
        WhxStorage.getInstance().setCurrentLocation(l);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** FragmentEntry's tab bar: a tab click turns the page, a page turn (swipe) focuses its tab. */
    @Test
    public void tabsAndPagesFollowEachOther() {
        MainActivity a = startMain();
        ViewGroup root = (ViewGroup) a.getSupportFragmentManager().findFragmentById(R.id.fragmentMainContent).getView();
        ViewPager pager = (ViewPager) root.findViewById(R.id.fragmentContent);
        View bar = root.getChildAt(root.getChildCount() - 1); // the pages hold views of these ids too
        EarlTabItem home = (EarlTabItem) bar.findViewById(R.id.home);
        EarlTabItem poi = (EarlTabItem) bar.findViewById(R.id.poi);
        EarlTabItem me = (EarlTabItem) bar.findViewById(R.id.me);
        assertTrue(home.isSelected());
        assertFalse(poi.isSelected());
        TextView poiName = (TextView) poi.findViewById(R.id.name);
        assertEquals(a.getString(R.string.entry_menu_poi), poiName.getText().toString());
        // Keeps the poi tab's unselected color so the test can show below that selecting the tab
        // changes it.
        int unfocused = poiName.getCurrentTextColor();

        poi.performClick();
        // Tab order is home 0, poi 1, me 2, so the poi click must turn the pager to 1.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(poi.isSelected());
        assertFalse(home.isSelected());
        assertEquals(a.getResources().getColor(R.color.tab_focus), poiName.getCurrentTextColor());
        assertNotEquals(unfocused, poiName.getCurrentTextColor());

        // Turning the page through the pager, not the bar, checks the opposite direction: the bar
        // must follow the pager.
        pager.setCurrentItem(2);
        assertTrue(me.isSelected());
        assertFalse(poi.isSelected());
    }

    /** Home with the server unreachable ends on the error view; a tap on it reloads through the refresh listener. */
    @Test
    public void homeErrorViewRetries() {
        // The port is read before stopping so the server can come back on the same base URL.
        int port = URI.create(WhxServer.baseUrl()).getPort();
        LoadingLayout ll;
        WhxServer.stop();
        try {
            MainActivity a = startMain();
            Fragment entry = a.getSupportFragmentManager().findFragmentById(R.id.fragmentMainContent);
            Fragment home = entry.getChildFragmentManager().getFragments().get(0);
            assertTrue(home instanceof FragmentHome);
            ll = (LoadingLayout) home.getView().findViewById(R.id.loadingLayout);
            final LoadingLayout l = ll;
            TestUtil.waitFor(() -> l.getDisplayState() == LoadingLayout.DisplayState.errorView);
        } finally {
            WhxServer.start(port);
        }
        View error = null;
        // Exactly one child of the LoadingLayout may be visible, and that child is taken as the
        // error view.
        for (int i = 0; i < ll.getChildCount(); i++) {
            if (ll.getChildAt(i).getVisibility() == View.VISIBLE) {
                assertNull("only the error view shows", error);
                error = ll.getChildAt(i);
            }
        }
        error.performClick();
        // The click switches to the loading view at once. The reload itself finishes later, now
        // that the server is back.
        assertEquals(LoadingLayout.DisplayState.loadingView, ll.getDisplayState());
        final LoadingLayout l = ll;
        TestUtil.waitFor(() -> l.getDisplayState() == LoadingLayout.DisplayState.mainView);
        assertEquals(View.VISIBLE, ll.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.GONE, error.getVisibility());
    }

    /** fragment_me's oval bordered icon and a RatioLayout read their attrs through the pinned ids. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void layoutAttrsReachRoundedAndRatioViews() {
        Context c = RuntimeEnvironment.getApplication();
        View me = LayoutInflater.from(c).inflate(R.layout.fragment_me, null);
        RoundedImageView icon = (RoundedImageView) me.findViewById(R.id.userIcon);
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        icon.setImageBitmap(red);
        int exactly72 = View.MeasureSpec.makeMeasureSpec(72, View.MeasureSpec.EXACTLY);
        // The view is not attached to a window, so it is measured and laid out by hand at 72x72.
        icon.measure(exactly72, exactly72);
        icon.layout(0, 0, 72, 72);
        Bitmap shot = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(shot));
        // The center pixel shows the picture, a corner pixel shows the color outside the oval, and
        // a pixel one row below the top edge shows the border color.
        assertEquals(Color.RED, shot.getPixel(36, 36));
        assertEquals("outside the oval", c.getResources().getColor(R.color.brand_light), shot.getPixel(4, 4));
        assertEquals("border", c.getResources().getColor(R.color.card_bg), shot.getPixel(36, 1));

        RatioLayout rl = new RatioLayout(c, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rl_ratio, "2:1").addAttribute(R.attr.rl_ratio_mode, "fitWidth").build());
        rl.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With a 2:1 ratio fitted to an exact 200 width, the height is 200 / 2 = 100, even though
        // the height spec was unspecified.
        assertEquals(100, rl.getMeasuredHeight());
    }
}
