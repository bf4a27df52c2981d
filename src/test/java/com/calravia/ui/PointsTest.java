/*
 * Drives the points-mall screens of MainActivity under Robolectric by clicking real views and
 * polling for results. Each UI test first calls start, which fills storage with a city list and
 * location fetched from the server and opens the points tab; every other helper then reads the
 * shared act field. Navigation is checked through the fragment on top of fragmentMainContent.
 * Lists are read by forcing a tall layout of a RecyclerView and collecting each row's name text.
 * The last test needs no activity: it decodes the request body ApiSearchPoints builds from a
 * PointRule.
 */
package com.calravia.ui;

import static org.junit.Assert.*;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import ashy.earl.imageloader.NetworkImageView;
import com.calravia.data.City;
import com.calravia.data.Location;
import com.calravia.data.WhxStorage;
import com.calravia.net.ApiGetCitys;
import com.calravia.net.ApiLogin;
import com.calravia.net.ApiSearchPoints;
import com.calravia.util.UiUtils;
import com.squareup.okhttp.OkHttpClient;
import com.huijifen.android.R;
import okio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Points mall driven through the real screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {
    /**
     * Activity under test, set by start; every helper except request and login reads it, so start
     * must come first in each UI test.
     */
    MainActivity act;

    /** Starts on the points tab with a stored city and district from the server's list, as after the first run. */
    void start() {
        // The cities come from the server through a direct API run, so the stored ids match what
        // the server knows. The server must return at least one city, and its first city must have
        // at least three areas, because area index 2 is picked.
        List<City> cities = new ApiGetCitys().exportRun(new OkHttpClient());
        WhxStorage.getInstance().setCities(cities);
        Location l = new Location();
        l.cityId = cities.get(0).id;
        l.city = cities.get(0).name;
        l.districtId = cities.get(0).areas.get(2).id;
        l.district = cities.get(0).areas.get(2).name;
        WhxStorage.getInstance().setCurrentLocation(l);
        // Storage is filled before the activity is built, so the activity sees the city list and
        // location from its first creation; setup takes it through create, start and resume.
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) act.findViewById(R.id.fragmentContent)).setCurrentItem(1);
    }

    /**
     * Navigation pushes sub-fragments into this container, so the fragment found here is the
     * screen a user would see.
     */
    Fragment top() {
        return act.getSupportFragmentManager().findFragmentById(R.id.fragmentMainContent);
    }

    <T extends Fragment> T waitTop(Class<T> c) {
        // Both checks are needed because a fragment can be on top before its view is created, and
        // callers read getView() right away.
        TestUtil.waitFor(() -> c.isInstance(top()) && top().getView() != null);
        return c.cast(top());
    }

    void back() {
        // Pops synchronously, so the previous fragment is back on top before the next statement
        // looks for it.
        act.getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Texts (R.id.name) of the rows a list shows, laid out tall enough for every row, as scrolling
     * to its end would (a paged list then asks for its next page).
     */
    List<String> names(View root, int listId) {
        RecyclerView rv = root.findViewById(listId);
        List<String> out = new ArrayList<>();
        // A hidden list yields an empty result instead of being laid out, so a waiting caller
        // keeps polling until the list appears.
        if (!rv.isShown()) {
            return out;
        }
        // An exact 480 by 8000 pixel layout binds far more rows than a screen holds. Each call can
        // therefore reach the end of a paged list and start its next page, which is how tests see
        // a second page arrive.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 8000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Rows without a name view are skipped rather than failing.
            TextView t = rv.getChildAt(i).findViewById(R.id.name);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    /**
     * Polls until the list shows exactly these texts in this order. If the wait gives up, its
     * AssertionError is replaced by assertEquals, so the failure prints the expected and actual
     * lists.
     */
    void assertNames(View root, int listId, String... expected) {
        try {
            TestUtil.waitFor(() -> names(root, listId).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(expected), names(root, listId));
        }
    }

    /**
     * The wait's names call also lays out the list, so the children scanned below are the rows
     * just bound. The returned view is the RecyclerView's direct child, which callers click or
     * read other fields from.
     */
    View row(View root, int listId, String name) {
        RecyclerView rv = root.findViewById(listId);
        TestUtil.waitFor(() -> names(root, listId).contains(name));
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.name);
            if (t != null && name.equals(t.getText().toString())) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    void click(View root, int id) {
        root.findViewById(id).performClick();
        // The condition is always true, so this call is made only for whatever TestUtil.waitFor
        // runs while it checks, giving the click's follow-up work a chance to run.
        TestUtil.waitFor(() -> true);
    }

    /**
     * The points home is a child of the FragmentEntry on top, not the top fragment itself. After
     * the wait it is looked up again, because the lambda's result is discarded.
     */
    FragmentPointHome home() {
        FragmentEntry entry = waitTop(FragmentEntry.class);
        TestUtil.waitFor(() -> child(entry, FragmentPointHome.class).getView() != null);
        return child(entry, FragmentPointHome.class);
    }

    /**
     * Opens the search screen from the given fragment's control, types the keyword and submits.
     * The result list is pushed above the search screen, which is why the home test pops twice
     * after a search.
     */
    FragmentPointList search(Fragment from, int searchId, String keyword) {
        click(from.getView(), searchId);
        FragmentHomeSearch search = waitTop(FragmentHomeSearch.class);
        ((TextView) search.getView().findViewById(R.id.searchText)).setText(keyword);
        click(search.getView(), R.id.search);
        return waitTop(FragmentPointList.class);
    }

    View rule(FragmentPointList list) {
        // Exactly one child fragment is required, so a second filter bar added when returning from
        // a detail fails here.
        assertEquals(1, list.getChildFragmentManager().getFragments().size());
        return list.getChildFragmentManager().findFragmentByTag(FragmentPointRule.class.getName()).getView();
    }

    View childAt(View root, int listId, int i) {
        RecyclerView rv = root.findViewById(listId);
        // names is called for its layout side effect, since its result is never null; the wait
        // really waits for the list to be shown with more than i children.
        TestUtil.waitFor(() -> names(root, listId) != null && rv.isShown() && rv.getChildCount() > i);
        return rv.getChildAt(i);
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    <T extends Fragment> T child(Fragment parent, Class<T> c) {
        // Returns the first child of the requested type, or null; callers dereference the result
        // directly.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
        return null;
    }

    /** Opens a points goods from the points home and waits for its detail. */
    FragmentPointGoodDetail detail(String name) {
        row(home().getView(), R.id.recyclerView, name).performClick();
        FragmentPointGoodDetail d = waitTop(FragmentPointGoodDetail.class);
        // An enabled buy button is taken as the sign that the goods data has arrived.
        TestUtil.waitFor(() -> d.getView().findViewById(R.id.buy).isEnabled());
        return d;
    }

    /**
     * Checks that the viewer opened at the tapped position and holds the tapped image's URL at
     * that index. It then pops the viewer, so the caller's next waitTop finds the detail again.
     */
    void assertViewer(int pos, String url) {
        FragmentFullScreenImage f = waitTop(FragmentFullScreenImage.class);
        assertEquals(pos, f.getArguments().getInt(FragmentFullScreenImage.KEY_POS));
        assertEquals(url, f.getArguments().getStringArrayList(FragmentFullScreenImage.KEY_URLS).get(pos));
        back();
    }

    /** Stores the seed user as the server returns it on login, as the app does. */
    void login() {
        // Logs in through a direct API run and stores the returned user without using the login
        // screen.
        WhxStorage.getInstance().saveUserInfo(new ApiLogin("13800138000", "123456").exportRun(new OkHttpClient()));
    }

    /** Submits the order form and returns the message it shows. */
    String submit(View form) {
        // Clearing first means a null result shows that the click produced no toast, rather than a
        // stale message from an earlier submit.
        ShadowToast.reset();
        click(form, R.id.ok);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Drags a wheel up by the given number of rows and lets it settle. */
    void drag(View wheel, int rows) {
        // Each wheel row is taken as 40 dp, so the finger moves up rows × 40 × density pixels from
        // y = 100. For example, at density 2 a two-row drag ends at 100 − 160 = −60.
        float y = 100, to = y - rows * 40 * act.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 10, to, 0));
        // The second move repeats the end point so the finger is at rest before lifting. This
        // keeps the release from carrying fling speed, and the wheel stops near where the finger
        // stopped.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, 10, to, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 10, to, 0));
        // Half a second of main-looper time lets the wheel settle and report its selection before
        // the next drag or click.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds the request without sending it and returns the JSON it carries. The form body's data
     * field, between "&data=" and "&sign=", holds UTF-8 text encoded as Base64 without line wraps.
     */
    String request(FragmentPointRule.PointRule rule, int page) throws Exception {
        Buffer body = new Buffer();
        new ApiSearchPoints(rule, page).buildRequest().body().writeTo(body);
        String form = body.readUtf8();
        // Adding 6 skips the "&data=" marker itself; the parsing relies on data not being the
        // first field and on sign following it.
        String data = form.substring(form.indexOf("&data=") + 6, form.indexOf("&sign="));
        return new String(Base64.decode(data, Base64.NO_WRAP), "UTF-8");
    }

    @Test
    public void pointHome_showsGroupsAndOpensListDetailSearchAndLocation() {
        start();
        View h = home().getView();
        // Groups and goods arrive as one list in server order, with each group header followed by
        // its goods.
        assertNames(h, R.id.recyclerView, "数码家电", "蓝牙耳机", "快充移动电源", "便携榨汁杯", "电热水壶",
                "居家日用", "不粘炒锅", "陶瓷餐具套装", "纯棉四件套", "记忆棉枕头", "美妆个护", "保湿面霜", "洗护套装",
                "防晒喷雾", "食品饮料", "西湖龙井茶叶礼盒", "坚果大礼包", "手工凤梨酥");
        View item = row(h, R.id.recyclerView, "蓝牙耳机");
        assertEquals("市场价：¥199.00", text(item, R.id.price));
        assertEquals("3800 积分", text(item, R.id.point));
        assertEquals(3, ((ViewPager) h.findViewById(R.id.headerImages)).getAdapter().getCount());
        // The location label shows the district that start stored.
        assertEquals(WhxStorage.getInstance().getCurrentLocation().district, text(h, R.id.location));
        // pull to refresh (the gesture's end is a spinner animation nothing draws here): the
        // spinner stops once the reload has come back
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) h.findViewById(R.id.recyclerView).getParent();
        // Without setRefreshing(true) first, the wait below would pass at once and prove nothing
        // about the reload.
        swipe.setRefreshing(true);
        home().onRefresh();
        TestUtil.waitFor(() -> !swipe.isRefreshing());
        // a group opens the list of its category, a goods row its detail
        row(home().getView(), R.id.recyclerView, "居家日用").findViewById(R.id.groupContent).performClick();
        // The opened list is titled with the category's name.
        assertEquals("居家日用", text(waitTop(FragmentPointList.class).getView(), R.id.title));
        back();
        assertEquals("坚果大礼包", text(detail("坚果大礼包").getView(), R.id.name));
        back();
        // the search box searches points goods by keyword
        FragmentPointList list = search(home(), R.id.searchEdit, "茶");
        assertNames(list.getView(), R.id.recyclerView, "西湖龙井茶叶礼盒");
        // Two pops: one for the result list and one for the search screen beneath it.
        back();
        back();
        click(home().getView(), R.id.location);
        // The location dialog is a child of the points home, not of the activity.
        assertTrue(child(home(), DialogLocation.class).getDialog().isShowing());
    }

    @Test
    public void pointList_filtersKeepKeywordAndPages() {
        start();
        row(home().getView(), R.id.recyclerView, "数码家电").findViewById(R.id.groupContent).performClick();
        FragmentPointList list = waitTop(FragmentPointList.class);
        View lv = list.getView();
        // The category list holds a goods item, 智能台灯, that the home group does not show.
        assertNames(lv, R.id.recyclerView, "蓝牙耳机", "快充移动电源", "便携榨汁杯", "电热水壶", "智能台灯");
        View rule = rule(list);
        // points band 2000-4000, market price low to high
        click(rule, R.id.order);
        click(rule, R.id.choice3);
        click(rule, R.id.orderPriceLow);
        // Four of the five goods fall in the band, sorted by market price from low to high.
        assertNames(lv, R.id.recyclerView, "便携榨汁杯", "快充移动电源", "电热水壶", "蓝牙耳机");
        click(rule, R.id.category);
        assertNames(rule, R.id.recyclerView1, "全部", "数码家电", "居家日用", "美妆个护", "食品饮料");
        row(rule, R.id.recyclerView1, "居家日用").performClick();
        // Choosing a category fills the subcategory column, headed by its own "全部" row.
        assertNames(rule, R.id.recyclerView2, "全部", "厨具", "床品");
        row(rule, R.id.recyclerView2, "全部").performClick();
        // Only one goods item matches, showing that the points band and order still apply
        // alongside the new category.
        assertNames(lv, R.id.recyclerView, "记忆棉枕头");
        // band off, no order, all categories: a full first page, the next page on reaching the end
        click(rule, R.id.order);
        // A second click on the same band choice turns the band off.
        click(rule, R.id.choice3);
        click(rule, R.id.orderAuto);
        click(rule, R.id.category);
        row(rule, R.id.recyclerView1, "全部").performClick();
        // Fifteen goods span more than one page; because names lays out every row, reaching the
        // end loads the next page, and the wait lasts until all fifteen are shown.
        assertNames(lv, R.id.recyclerView, "蓝牙耳机", "快充移动电源", "便携榨汁杯", "电热水壶", "不粘炒锅",
                "陶瓷餐具套装", "纯棉四件套", "记忆棉枕头", "保湿面霜", "洗护套装", "西湖龙井茶叶礼盒", "坚果大礼包",
                "手工凤梨酥", "智能台灯", "防晒喷雾");
        // keyword list from the list's own search; the keyword stays under a new order
        list = search(list, R.id.search, "套");
        lv = list.getView();
        // A keyword list is titled with the keyword instead of a category.
        assertEquals("套", ((TextView) lv.findViewById(R.id.title)).getText().toString());
        assertNames(lv, R.id.recyclerView, "陶瓷餐具套装", "纯棉四件套", "洗护套装");
        rule = rule(list);
        click(rule, R.id.order);
        click(rule, R.id.orderPriceHigh);
        // Only the order changes; the keyword still limits the list to the same three goods.
        assertNames(lv, R.id.recyclerView, "纯棉四件套", "陶瓷餐具套装", "洗护套装");
        // list -> detail -> back: one filter bar, one "all" row, and it still filters
        row(lv, R.id.recyclerView, "洗护套装").performClick();
        waitTop(FragmentPointGoodDetail.class);
        back();
        // The list is fetched again after the pop because its view may have been rebuilt.
        list = waitTop(FragmentPointList.class);
        lv = list.getView();
        assertNames(lv, R.id.recyclerView, "纯棉四件套", "陶瓷餐具套装", "洗护套装");
        rule = rule(list);
        click(rule, R.id.category);
        // After returning from the detail, the category column still has a single "全部" row at its
        // head.
        assertNames(rule, R.id.recyclerView1, "全部", "数码家电", "居家日用", "美妆个护", "食品饮料");
        row(rule, R.id.recyclerView1, "居家日用").performClick();
        row(rule, R.id.recyclerView2, "全部").performClick();
        // Keyword and category together narrow the three keyword matches to two.
        assertNames(lv, R.id.recyclerView, "陶瓷餐具套装", "纯棉四件套");
    }

    @Test
    public void pointList_categoryRowAloneThenOrderDropsOldSubcategory() {
        start();
        row(home().getView(), R.id.recyclerView, "数码家电").findViewById(R.id.groupContent).performClick();
        FragmentPointList list = waitTop(FragmentPointList.class);
        View lv = list.getView(), rule = rule(list);
        click(rule, R.id.category);
        // The subcategory column already holds the opened category's subcategories, so 小家电 is
        // picked without touching the category column.
        row(rule, R.id.recyclerView2, "小家电").performClick();
        assertNames(lv, R.id.recyclerView, "便携榨汁杯", "电热水壶", "智能台灯");
        // another category's row, no subcategory picked, then an order: that category's goods
        click(rule, R.id.category);
        // Only the category row is chosen here, so the order change must apply 美妆个护 alone without
        // keeping 小家电's subcategory.
        row(rule, R.id.recyclerView1, "美妆个护").performClick();
        click(rule, R.id.order);
        click(rule, R.id.orderPriceLow);
        assertNames(lv, R.id.recyclerView, "防晒喷雾", "洗护套装", "保湿面霜");
    }

    @Test
    public void pointDetail_showsGoodsTabsViewerAndGetPoints() {
        start();
        FragmentPointGoodDetail d = detail("蓝牙耳机");
        View v = d.getView();
        assertEquals("蓝牙耳机", text(v, R.id.name));
        assertEquals("3800", text(v, R.id.points));
        assertEquals("市场价：¥199.00", text(v, R.id.priceMarket));
        assertEquals("商品编号：WX00001", text(v, R.id.goodNo));
        TabLayout tabs = v.findViewById(R.id.tab);
        assertEquals(3, tabs.getTabCount());
        assertEquals("规格参数", tabs.getTabAt(2).getText().toString());
        // The text tab joins the goods number, stock and delivery lines with newlines.
        assertEquals("商品编号：WX00001\n库存：有货\n配送方式：平台配送",
                text(child(d, FragmentPointGoodDetail.FragmentText.class).getView(), R.id.basicInfo));
        WebView web = child(d, FragmentWebview.class).getView().findViewById(R.id.webview);
        // The spec tab loads HTML through loadDataWithBaseURL, so the last loaded data is searched
        // for the goods number in a table cell.
        assertTrue(Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<td>WX00001</td>"));
        // the images tab and the banner open the full-screen viewer at the tapped image
        View images = child(d, FragmentPointGoodDetail.FragmentImages.class).getView();
        // Index 1 is the second image, so the viewer must open at position 1.
        NetworkImageView second = childAt(images, R.id.recyclerView, 1).findViewById(R.id.image);
        String url = second.getImageUri();
        second.performClick();
        assertViewer(1, url);
        d = waitTop(FragmentPointGoodDetail.class);
        ViewPager banner = d.getView().findViewById(R.id.headerImages);
        // The banner creates its pages later than the detail, so the wait lasts until a second
        // page exists.
        TestUtil.waitFor(() -> banner.getChildCount() > 1);
        NetworkImageView page = (NetworkImageView) banner.getChildAt(1);
        url = page.getImageUri();
        page.performClick();
        assertViewer(1, url);
        d = waitTop(FragmentPointGoodDetail.class);
        click(d.getView(), R.id.getPointHint);
        assertTrue(child(d, DialogGetPoints.class).getDialog().isShowing());
    }

    @Test
    public void exchange_buyDialogOrderFormRegionAndOrderPlaced() {
        // the region dialog's database work runs as it is handed over, so each wheel step is settled
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start();
        // Buying while logged out opens the login screen; popping it returns to the detail.
        click(detail("洗护套装").getView(), R.id.buy);
        waitTop(FragmentLogin.class);
        back();
        login();
        FragmentPointGoodDetail d = waitTop(FragmentPointGoodDetail.class);
        TestUtil.waitFor(() -> d.getView().findViewById(R.id.buy).isEnabled());
        click(d.getView(), R.id.buy);
        DialogPointsBuy buy = child(d, DialogPointsBuy.class);
        View b = buy.getView();
        ViewGroup colours = b.findViewById(R.id.colorContent);
        // Two colour options are offered, and the first is selected by default.
        assertEquals(2, colours.getChildCount());
        assertEquals("清爽型", ((TextView) colours.getChildAt(0)).getText().toString());
        assertTrue(colours.getChildAt(0).isSelected());
        colours.getChildAt(1).performClick();
        assertTrue(colours.getChildAt(1).isSelected() && !colours.getChildAt(0).isSelected());
        // Reducing at a count of 1 keeps it at 1, and the total is the count × 1800 points.
        click(b, R.id.reduce);
        assertEquals("1", text(b, R.id.count));
        assertEquals("1800", text(b, R.id.totalPoints));
        click(b, R.id.plus);
        click(b, R.id.plus);
        // 1 + 1 + 1 − 1 gives a count of 2 and 2 × 1800 = 3600 points.
        click(b, R.id.reduce);
        assertEquals("2", text(b, R.id.count));
        assertEquals("3600", text(b, R.id.totalPoints));
        click(b, R.id.ok);
        // Confirming dismisses the dialog before the order form opens.
        assertNull(buy.getDialog());
        FragmentPointOrder order = waitTop(FragmentPointOrder.class);
        View f = order.getView();
        assertEquals("洗护套装", text(f, R.id.name));
        assertEquals("颜色：滋润型", text(f, R.id.color));
        assertEquals("数量：2", text(f, R.id.count));
        assertEquals("3600", text(f, R.id.totalPoints));
        // each missing field shows its message and sends nothing
        assertEquals("请输入收货人姓名", submit(f));
        ((TextView) f.findViewById(R.id.contact)).setText("张三");
        assertEquals("请输入手机号码", submit(f));
        ((TextView) f.findViewById(R.id.phone)).setText("13900000000");
        assertEquals("请选择所在地区", submit(f));
        // region wheels: 广东省 (2nd province), then its 深圳市 (2nd city), then 南山区 (3rd area)
        click(f, R.id.region);
        DialogPointsBuyRegion region = child(order, DialogPointsBuyRegion.class);
        View r = region.getView();
        drag(r.findViewById(R.id.p), 1);
        drag(r.findViewById(R.id.city), 1);
        drag(r.findViewById(R.id.area), 2);
        click(r, R.id.ok);
        assertEquals("中国,广东省,深圳市,南山区", text(f, R.id.sheng));
        // Choosing a region also fills the postcode, so it is cleared below to reach its own
        // message.
        assertEquals("518052", text(f, R.id.postcode));
        ((TextView) f.findViewById(R.id.postcode)).setText("");
        assertEquals("请输入邮政编码", submit(f));
        ((TextView) f.findViewById(R.id.postcode)).setText("518052");
        assertEquals("请输入详细地址", submit(f));
        // A failed check leaves the submit button enabled.
        assertTrue(f.findViewById(R.id.ok).isEnabled());
        ((TextView) f.findViewById(R.id.detailAddress)).setText("科技园1号");
        click(f, R.id.ok);
        TestUtil.waitFor(() -> "下单成功".equals(ShadowToast.getTextOfLatestToast()));
        // A successful order pops the form and returns to the goods detail.
        waitTop(FragmentPointGoodDetail.class);
        // the order heads the user's unhandled exchange records
        UiUtils.showSubFragment(top(), FragmentPointExchangeList.newInstance(true));
        View records = waitTop(FragmentPointExchangeList.class).getView();
        // The first row is the newest record, which must be the order just placed.
        View first = childAt(records, R.id.recyclerView, 0);
        assertEquals("洗护套装", text(first, R.id.name));
        // Count and colour are joined by a full-width space.
        assertEquals("数量：2　颜色：滋润型", text(first, R.id.countColor));
        assertEquals("3600", text(first, R.id.points));
    }

    @Test
    public void exchange_refusedOrderShowsFailureAndStaysOnForm() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start();
        login();
        FragmentPointGoodDetail d = detail("西湖龙井茶叶礼盒");
        click(d.getView(), R.id.buy);
        View b = child(d, DialogPointsBuy.class).getView();
        // the dialog sets no upper bound: 7 boxes where the store holds 6
        for (int i = 1; i < 7; i++) click(b, R.id.plus);
        // 1 + 6 clicks give 7 boxes, and 7 × 6800 = 47600 points.
        assertEquals("47600", text(b, R.id.totalPoints));
        click(b, R.id.ok);
        FragmentPointOrder order = waitTop(FragmentPointOrder.class);
        View f = order.getView();
        ((TextView) f.findViewById(R.id.contact)).setText("李四");
        ((TextView) f.findViewById(R.id.phone)).setText("13900000001");
        ((TextView) f.findViewById(R.id.detailAddress)).setText("中山路2号");
        click(f, R.id.region);
        // Confirming without dragging takes each wheel's first row.
        click(child(order, DialogPointsBuyRegion.class).getView(), R.id.ok);
        assertEquals("中国,湖北省,武汉市,江岸区", text(f, R.id.sheng));
        click(f, R.id.ok);
        TestUtil.waitFor(() -> "下单失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the form stays on top with its button enabled again, so the user can retry.
        assertSame(order, top());
        assertTrue(f.findViewById(R.id.ok).isEnabled());
    }

    @Test
    public void searchPoints_mapsRuleToRequest() throws Exception {
        FragmentPointRule.PointRule rule = new FragmentPointRule.PointRule();
        // A default rule sends only the type and the page.
        assertEquals("{\"type\":\"getMallGoodsListReq\",\"page\":1}", request(rule, 1));
        rule.order = FragmentPointRule.PointRule.Order.none;
        // Order none adds no order fields, the same as an unset order.
        assertEquals("{\"type\":\"getMallGoodsListReq\",\"page\":1}", request(rule, 1));
        rule.categoryId = 2;
        rule.subCategoryId = 21;
        rule.priceMin = 0;
        rule.priceMax = 1000;
        rule.keyword = "锅";
        rule.order = FragmentPointRule.PointRule.Order.pointHigh;
        // Every filled field is sent: bid, sid, order with its direction, min, max and title.
        // pointHigh maps to points and desc.
        assertEquals("{\"type\":\"getMallGoodsListReq\",\"page\":3,\"bid\":2,\"sid\":21,\"order\":\"points\",\"by\":\"desc\","
                + "\"min\":0,\"max\":1000,\"title\":\"锅\"}", request(rule, 3));
        // A max of −1 and an empty keyword drop max and title, while min 0 is still sent.
        rule.priceMax = -1;
        rule.keyword = "";
        // Each row gives the enum name, the order field it sends and its direction.
        String[][] orders = {{"pointLow", "points", "asc"}, {"priceLow", "price", "asc"}, {"priceHigh", "price", "desc"}};
        for (String[] o : orders) {
            rule.order = FragmentPointRule.PointRule.Order.valueOf(o[0]);
            assertEquals("{\"type\":\"getMallGoodsListReq\",\"page\":2,\"bid\":2,\"sid\":21,\"order\":\"" + o[1]
                    + "\",\"by\":\"" + o[2] + "\",\"min\":0}", request(rule, 2));
        }
    }
}
