/*
 * Robolectric tests of the home screen, search, goods list and goods detail, run against the live
 * server through ApiManager's inner OkHttp client. Every test first calls start. It stores the
 * server's cities and a current location, and only then builds MainActivity. Expected values come
 * from calling the same Api classes directly with exportRun on that client. Outages and edited
 * replies are made by adding interceptors to the client's shared list and removing them in finally
 * blocks. Helpers wrap the recurring steps: idling the looper and reading the top fragment, laying
 * out a RecyclerView so its rows exist, and waiting on a LoadingLayout's display state.
 */
package com.calravia.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import ashy.earl.api.ApiManager;
import ashy.earl.imageloader.NetworkImageView;
import ashy.earl.widget.LoadingLayout;
import ashy.earl.widget.LoadingLayout.DisplayState;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.calravia.data.*;
import com.calravia.net.*;
import com.calravia.ui.FragmentRule.Rule;
import com.calravia.util.UiUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huijifen.android.R;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okio.Buffer;

/** Home, search, goods list with its filter bar, goods detail with call and map, detail tabs. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {
    /**
     * Fails every request that passes through the client. It is a single shared instance, so
     * remove(DOWN) takes out exactly the object that add put in.
     */
    private static final Interceptor DOWN = chain -> {
        throw new IOException("server down");
    };
    /**
     * Kept so detailTabsAndFullScreenImages can recreate the activity; a must then be read again
     * from it.
     */
    private ActivityController<MainActivity> main;
    private MainActivity a;

    /**
     * The interceptor list is shared by the app's calls and the test's exportRun calls, so an
     * added interceptor affects both until it is removed.
     */
    private static OkHttpClient client() {
        return ApiManager.getInstance().obtainInnerClient();
    }

    /** Stores the server's cities and the first as the current location (as FragmentLocation does), then starts. */
    private City start() {
        List<City> cities = new ApiGetCitys().exportRun(client());
        WhxStorage.getInstance().setCities(cities);
        Location l = new Location();
        l.city = cities.get(0).name;
        l.cityId = cities.get(0).id;
        // -1 means no district, so the first goods list is not filtered by area.
        // storedDistrictFiltersTheFirstGoodList replaces this with a real area.
        l.districtId = -1;
        WhxStorage.getInstance().setCurrentLocation(l);
        // setup drives the activity through create, start and resume, after the cities and
        // location are already in WhxStorage.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        a = main.get();
        return cities.get(0);
    }

    private Fragment top() {
        // Runs pending transactions and posted work first, so the returned fragment reflects the
        // latest jump or back.
        ShadowLooper.idleMainLooper();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentMainContent);
    }

    private View v(int id) {
        return top().getView().findViewById(id);
    }

    private void back() {
        // Pops synchronously, so the previous screen is on top as soon as this returns.
        a.getSupportFragmentManager().popBackStackImmediate();
    }

    private static View row(RecyclerView rv, int i) {
        // Robolectric does no layout pass by itself, so the RecyclerView is measured and laid out
        // at 480 by 4000 px to bind its rows. i is a child index, and it matches the adapter
        // position only while no row has scrolled off the top.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv.getChildAt(i);
    }

    private static List<String> texts(RecyclerView rv, int id) {
        List<String> l = new ArrayList<>();
        // row is called only for its layout side effect. Children without the id are skipped, so a
        // header or footer row drops out of the list.
        row(rv, 0);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View t = rv.getChildAt(i).findViewById(id);
            if (t != null) l.add(text(t));
        }
        return l;
    }

    private static String text(View t, int... ids) {
        // Each id is looked up inside the view found by the one before. For example, text(h,
        // R.id.category2, R.id.name) reads the name inside the category2 slot. With no ids, the
        // view's own text is read.
        for (int id : ids) t = t.findViewById(id);
        return ((TextView) t).getText().toString();
    }

    private static LoadingLayout state(Fragment f, DisplayState s) {
        LoadingLayout ll = f.getView().findViewById(R.id.loadingLayout);
        // A null state means any state other than loadingView, that is main, empty or error. That
        // lets a caller wait for a reload to finish without knowing its outcome.
        TestUtil.waitFor(() -> s == null ? ll.getDisplayState() != DisplayState.loadingView : ll.getDisplayState() == s);
        return ll;
    }

    private static List<String> names(Rule r, int page) {
        List<String> l = new ArrayList<>();
        // The expected names are fetched straight from the server with the same rule and page the
        // screen uses.
        for (SearchGoodInfo g : new ApiSearchGoods(r, page).exportRun(client()).goodInfos) l.add(g.name);
        return l;
    }

    private static Rule rule(long city, long cat, long sub, long area, String keyword) {
        // -1 and a null keyword mean no filter.
        // searchRuleMapsToRequestAndKeywordSurvivesFilterChange shows such fields left out of the
        // request.
        Rule r = new Rule();
        r.cityId = city;
        r.categoryId = cat;
        r.subCategoryId = sub;
        r.areaId = area;
        r.keyword = keyword;
        return r;
    }

    private static <T> T find(Fragment parent, Class<T> c) {
        // Only direct children of parent are searched, and the first match wins; the result is
        // null if none matches.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
        return null;
    }

    /** The home header once the home data is shown. */
    private View homeHeader() {
        FragmentHome home = find(top(), FragmentHome.class);
        // Waits for mainView and lays the list out again, because the header row may have been
        // rebuilt after a refresh or a back.
        state(home, DisplayState.mainView);
        return row(home.getView().findViewById(R.id.recyclerView), 0);
    }

    private long opened() {
        Fragment f = top();
        assertTrue(f instanceof FragmentGoodDetail);
        return f.getArguments().getLong("goodId");
    }

    /** Runs r with the server unreachable, then waits for the error view of f. */
    private static LoadingLayout failing(Fragment f, Runnable r) {
        // The finally block removes DOWN even if the wait fails, so later requests in the same
        // test reach the server again.
        client().interceptors().add(DOWN);
        try {
            r.run();
            return state(f, DisplayState.errorView);
        } finally {
            client().interceptors().remove(DOWN);
        }
    }

    @Test
    public void homeShowsServerDataRefreshesAndOpensScreens() {
        start();
        // Fetched directly, so the screen can be compared field by field with the server's reply.
        ApiGetHomeInfo.HomeInfo info = (ApiGetHomeInfo.HomeInfo) new ApiGetHomeInfo().exportRun(client());
        View h = homeHeader();
        assertEquals(info.headerImages.size(), ((ViewPager) h.findViewById(R.id.headerImages)).getAdapter().getCount());
        int[] cats = {R.id.category1, R.id.category2, R.id.category3, R.id.category4, R.id.category5, R.id.category6};
        for (int i = 0; i < 6; i++) assertEquals(info.categories.get(i).name, text(h, cats[i], R.id.name));
        int[] hots = {R.id.hot1, R.id.hot2, R.id.hot3};
        for (int i = 0; i < 3; i++) {
            GoodInfo g = info.hotMerchantGoods.get(i);
            assertEquals(a.getString(R.string.home_price_format, g.price), text(h, hots[i], R.id.price));
            assertEquals(a.getString(R.string.home_price_format, g.marketPrice), text(h, hots[i], R.id.priceMarket));
        }
        int[] ads = {R.id.good1, R.id.good2, R.id.good3, R.id.good4};
        for (int i = 0; i < 4; i++) assertEquals(info.merchantGoods.get(i).id, ((GoodInfo) h.findViewById(ads[i]).getTag()).id);
        FragmentHome home = find(top(), FragmentHome.class);
        RecyclerView rv = home.getView().findViewById(R.id.recyclerView);
        // The header takes position 0, so the hot mall goods fill positions 1 onward. That is why
        // the first one is read from row 1.
        assertEquals(info.hotMallGoods.size() + 1, rv.getAdapter().getItemCount());
        assertEquals(info.hotMallGoods.get(0).name, text(row(rv, 1), R.id.name));
        assertEquals(info.hotMallGoods.get(0).points + " 积分", text(row(rv, 1), R.id.point));

        // Pull to refresh with the server down shows the error view; its retry loads again.
        LoadingLayout ll = failing(home, home::onRefresh);
        // The LoadingLayout's third child is clicked as the retry; the wait on the next line shows
        // the data loads again.
        ll.getChildAt(2).performClick();
        state(home, DisplayState.mainView);

        // Taps: category, hot goods, banner, ad, mall row, search box, location label.
        homeHeader().findViewById(R.id.category2).performClick();
        assertEquals(info.categories.get(1).name, text(v(R.id.title)));
        back();
        homeHeader().findViewById(R.id.hot3).performClick();
        assertEquals(info.hotMerchantGoods.get(2).id, opened());
        back();
        ViewPager banner = homeHeader().findViewById(R.id.headerImages);
        banner.getChildAt(0).performClick();
        // The expected id is looked up by the pager's current item rather than by child index 0.
        assertEquals(info.headerImages.get(banner.getCurrentItem()).id, opened());
        back();
        homeHeader().findViewById(R.id.good4).performClick();
        assertEquals(info.merchantGoods.get(3).id, opened());
        back();
        // Called for its waiting and layout, so that row 2, the second hot mall good, is bound
        // before it is tapped.
        homeHeader();
        row(find(top(), FragmentHome.class).getView().findViewById(R.id.recyclerView), 2).performClick();
        // A mall good opens FragmentPointGoodDetail, which carries its id under POINTID rather
        // than goodId.
        assertEquals(info.hotMallGoods.get(1).id, top().getArguments().getLong("POINTID"));
        assertTrue(top() instanceof FragmentPointGoodDetail);
        back();
        homeHeader().findViewById(R.id.searchEdit).performClick();
        assertTrue(top() instanceof FragmentHomeSearch);
        back();
        homeHeader().findViewById(R.id.location).performClick();
        // The location dialog is shown through a transaction, so the looper is idled before
        // looking for it under FragmentHome.
        ShadowLooper.idleMainLooper();
        assertNotNull(find(find(top(), FragmentHome.class), DialogLocation.class));
    }

    @Test
    public void homeAdSlotsShowAgainWhenMoreGoodsCome() {
        start();
        FragmentHome home = find(top(), FragmentHome.class);
        Object oldTag = homeHeader().findViewById(R.id.good3).getTag();
        // A reply with two ad goods hides the last two slots.
        Interceptor twoAds = TestUtil.editReply(d -> {
            JsonArray ads = d.getAsJsonArray("merchantGoodsList");
            while (ads != null && ads.size() > 2) ads.remove(2);
        });
        client().interceptors().add(twoAds);
        try {
            home.onRefresh();
            // With only two ads, the third and fourth slots are hidden, so this waits for good4 to
            // turn invisible.
            TestUtil.waitFor(() -> homeHeader().findViewById(R.id.good4).getVisibility() == View.INVISIBLE);
        } finally {
            client().interceptors().remove(twoAds);
        }
        home.onRefresh();
        // Tags are compared by identity, so any new object in slot 3 shows that the full reply has
        // been bound. Both slots must then be visible again.
        TestUtil.waitFor(() -> homeHeader().findViewById(R.id.good3).getTag() != oldTag);
        assertEquals(View.VISIBLE, homeHeader().findViewById(R.id.good3).getVisibility());
        assertEquals(View.VISIBLE, homeHeader().findViewById(R.id.good4).getVisibility());
    }

    private void search(String term) {
        ((EditText) v(R.id.searchText)).setText(term);
        v(R.id.search).performClick();
    }

    @Test
    public void searchHotWordsHistoryAndModes() {
        start();
        WhxStorage storage = WhxStorage.getInstance();
        // The history is seeded before the search screen opens, so the screen's first list shows
        // it.
        storage.setSearchHistory(Arrays.asList("旧词"));
        homeHeader().findViewById(R.id.searchEdit).performClick();
        View s = top().getView();
        List<Hotword> hot = (List<Hotword>) new ApiGetHotWords().exportRun(client());
        int[] ids = {R.id.hot1, R.id.hot2, R.id.hot3, R.id.hot4, R.id.hot5, R.id.hot6, R.id.hot7, R.id.hot8};
        TestUtil.waitFor(() -> s.findViewById(R.id.hot1).getVisibility() == View.VISIBLE);
        // The server has more than eight hot words, and the eight slots show the first eight in
        // order.
        assertTrue(hot.size() > 8);
        for (int i = 0; i < 8; i++) assertEquals(hot.get(i).title, text(s, ids[i]));
        // A divider between neighbours: two in each full row of three, one between hot7 and hot8.
        for (int id : new int[]{R.id.splitV1, R.id.splitV2, R.id.splitV4, R.id.splitV5, R.id.splitV7, R.id.split1, R.id.split2}) {
            assertEquals(View.VISIBLE, s.findViewById(id).getVisibility());
        }
        assertEquals(Arrays.asList("旧词"), texts(s.findViewById(R.id.recyclerView), R.id.name));

        // An empty term does nothing; a term opens its goods list and goes first in the history, once.
        search("");
        // An empty term leaves the search screen on top.
        assertTrue(top() instanceof FragmentHomeSearch);
        search("咖啡");
        assertEquals("咖啡", text(v(R.id.title)));
        back();
        ((EditText) v(R.id.searchText)).setText("火锅");
        ((EditText) v(R.id.searchText)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("火锅", text(v(R.id.title)));
        back();
        search("咖啡");
        back();
        // Traced: [旧词], then 咖啡 gives [咖啡, 旧词], 火锅 gives [火锅, 咖啡, 旧词], and 咖啡 again moves it to
        // the front, giving [咖啡, 火锅, 旧词] with no duplicate.
        assertEquals(Arrays.asList("咖啡", "火锅", "旧词"), storage.getSearchHistory());
        assertEquals(storage.getSearchHistory(), texts((RecyclerView) v(R.id.recyclerView), R.id.name));
        v(R.id.hot3).performClick();
        assertEquals(hot.get(2).title, text(v(R.id.title)));
        back();
        // Two backs are needed: one leaves the hot word's list and one leaves the search screen.
        back();

        // A new search screen lists the history; a row searches it; the last row clears it.
        homeHeader().findViewById(R.id.searchEdit).performClick();
        RecyclerView history = (RecyclerView) v(R.id.recyclerView);
        assertEquals(Arrays.asList("咖啡", "火锅", "旧词"), texts(history, R.id.name));
        row(history, 1).performClick();
        assertEquals("火锅", text(v(R.id.title)));
        // Searching from a history row leaves the history order as it was.
        assertEquals(Arrays.asList("咖啡", "火锅", "旧词"), storage.getSearchHistory());
        back();
        history = (RecyclerView) v(R.id.recyclerView);
        // Row 3 follows the three history rows and clears them. Afterwards the adapter is empty
        // and the stored history is null, not an empty list.
        row(history, 3).performClick();
        assertEquals(0, history.getAdapter().getItemCount());
        assertNull(storage.getSearchHistory());
        back();

        // From the points home the same screen searches points goods.
        FragmentPointHome points = find(top(), FragmentPointHome.class);
        state(points, DisplayState.mainView);
        // The points home's header row holds its own search box. A search from there opens
        // FragmentPointList instead of the goods list.
        row(points.getView().findViewById(R.id.recyclerView), 0).findViewById(R.id.searchEdit).performClick();
        search("茶");
        assertTrue(top() instanceof FragmentPointList);
    }

    /** Clicks and waits for the list to settle (main, empty or error view). */
    private static void reload(Fragment list, View click) {
        click.performClick();
        state(list, null);
    }

    @Test
    public void goodListFilterBarPagingAndBackFromDetail() {
        City city = start();
        View h = homeHeader();
        // The slot's tag carries its GoodCategory, so the category id can be read without knowing
        // the server's data.
        long cat = ((GoodCategory) h.findViewById(R.id.category1).getTag()).id;
        h.findViewById(R.id.category1).performClick();
        Fragment list = top();
        state(list, DisplayState.mainView);
        RecyclerView rv = list.getView().findViewById(R.id.recyclerView);
        assertEquals(names(rule(city.id, cat, -1, -1, null), 1), texts(rv, R.id.name));

        // Category panel: the server's categories with counts, and the sub-categories of the open one.
        View bar = list.getView().findViewById(R.id.content);
        bar.findViewById(R.id.category).performClick();
        RecyclerView cats = bar.findViewById(R.id.recyclerView1), subs = bar.findViewById(R.id.recyclerView2);
        TestUtil.waitFor(() -> cats.getAdapter().getItemCount() > 1);
        // The panel puts an extra 全部 row first, with count 0, before the server's categories.
        List<String> want = new ArrayList<>(Arrays.asList("全部")), counts = new ArrayList<>(Arrays.asList("0"));
        RuleGoodCategory open = null;
        for (RuleGoodCategory c : new ApiGetGoodCategory().exportRun(client())) {
            want.add(c.name);
            counts.add(String.valueOf(c.count));
            if (c.id == cat) open = c;
        }
        assertEquals(want, texts(cats, R.id.name));
        assertEquals(counts, texts(cats, R.id.count));
        RuleGoodCategory.SubGoodCategory sub = open.subGoodCategories.get(0);
        // The sub-category list also begins with 全部, so the first real sub-category is at row 1.
        assertEquals(Arrays.asList("全部", sub.name), texts(subs, R.id.name).subList(0, 2));
        assertEquals(String.valueOf(sub.count), texts(subs, R.id.count).get(1));
        reload(list, row(subs, 1));
        assertEquals(names(rule(city.id, cat, sub.id, -1, null), 1), texts(rv, R.id.name));
        assertEquals(sub.name, text(bar, R.id.category, R.id.name));
        // Picking a sub-category closes the panel and shows its name on the bar's category button.
        assertEquals(View.INVISIBLE, bar.findViewById(R.id.ruleContent).getVisibility());

        // All categories: a full first page, the next on scrolling to the end, no more after a short page.
        bar.findViewById(R.id.category).performClick();
        reload(list, row(cats, 0));
        List<String> pages = names(rule(city.id, -1, -1, -1, null), 1);
        // A full first page is followed by one extra row, which has no name view and so drops out
        // of texts.
        assertEquals(pages.size() + 1, rv.getAdapter().getItemCount());
        pages.addAll(names(rule(city.id, -1, -1, -1, null), 2));
        rv.layout(0, 0, 480, 800);
        rv.scrollBy(0, 100000);
        // The wait ends when the count equals both pages with no extra row, meaning page 2 was
        // short and paging stopped. The next line checks that the total is under 20.
        TestUtil.waitFor(() -> rv.getAdapter().getItemCount() == pages.size());
        assertTrue(pages.size() < 20);
        assertEquals(pages, texts(rv, R.id.name));

        // Area panel: the current city's areas; order panel: price band, then order.
        bar.findViewById(R.id.location).performClick();
        RecyclerView areas = bar.findViewById(R.id.cityRecyclerView);
        List<String> areaNames = new ArrayList<>(Arrays.asList("全部"));
        for (Area ar : city.areas) areaNames.add(ar.name);
        assertEquals(areaNames, texts(areas, R.id.name));
        // Row 0 is 全部, so row 3 is the third area, city.areas.get(2).
        reload(list, row(areas, 3));
        Rule r = rule(city.id, -1, -1, city.areas.get(2).id, null);
        assertEquals(names(r, 1), texts(rv, R.id.name));
        assertEquals(city.areas.get(2).name, text(bar, R.id.location, R.id.name));
        bar.findViewById(R.id.order).performClick();
        bar.findViewById(R.id.choice2).performClick();
        // choice2 followed by orderPriceHigh is expected to give the 50 to 100 band sorted by
        // price, high first, as the rule below states.
        reload(list, bar.findViewById(R.id.orderPriceHigh));
        r.priceMin = 50;
        r.priceMax = 100;
        r.order = Rule.Order.priceHigh;
        assertFalse(names(r, 1).isEmpty());
        assertEquals(names(r, 1), texts(rv, R.id.name));
        assertEquals(text(bar, R.id.orderPriceHigh), text(bar, R.id.order, R.id.name));

        // A row opens its detail; back keeps one filter bar, and it works.
        row(rv, 0).performClick();
        assertEquals(new ApiSearchGoods(r, 1).exportRun(client()).goodInfos.get(0).id, opened());
        back();
        // Coming back from the detail must not add a second filter bar to the list's child
        // fragments.
        assertEquals(1, list.getChildFragmentManager().getFragments().size());
        View bar2 = list.getView().findViewById(R.id.content);
        bar2.findViewById(R.id.category).performClick();
        RecyclerView cats2 = bar2.findViewById(R.id.recyclerView1);
        // The bar's category panel reloads to the same count, header included, as before.
        TestUtil.waitFor(() -> cats2.getAdapter().getItemCount() == want.size());

        // Empty and error views.
        bar2.findViewById(R.id.order).performClick();
        bar2.findViewById(R.id.choice6).performClick();
        // choice6 with orderAuto is expected to leave no goods, giving the empty view.
        reload(list, bar2.findViewById(R.id.orderAuto));
        assertEquals(DisplayState.emptyView, state(list, null).getDisplayState());
        failing(list, ((FragmentGoodList) list)::onRefresh);
    }

    /** Opens the first home category's goods list, then the bar's category panel. */
    private Fragment categoryPanel() {
        homeHeader().findViewById(R.id.category1).performClick();
        Fragment list = top();
        state(list, DisplayState.mainView);
        list.getView().findViewById(R.id.category).performClick();
        RecyclerView cats = list.getView().findViewById(R.id.recyclerView1);
        // More than two rows means 全部 plus at least two categories, so callers can tap row 2.
        TestUtil.waitFor(() -> cats.getAdapter().getItemCount() > 2);
        return list;
    }

    @Test
    public void browsingAnotherCategoryKeepsTheListsCategory() {
        City city = start();
        GoodCategory cat = (GoodCategory) homeHeader().findViewById(R.id.category1).getTag();
        Fragment list = categoryPanel();
        View bar = list.getView().findViewById(R.id.content);
        // Another category is looked at, no sub-category picked; the panel is closed; an order is picked.
        row(bar.findViewById(R.id.recyclerView1), 2).performClick();
        bar.findViewById(R.id.category).performClick();
        bar.findViewById(R.id.order).performClick();
        reload(list, bar.findViewById(R.id.orderPriceHigh));
        Rule r = rule(city.id, cat.id, -1, -1, null);
        r.order = Rule.Order.priceHigh;
        assertEquals(names(r, 1), texts(list.getView().findViewById(R.id.recyclerView), R.id.name));
        // The bar still names the list's own category, not the one looked at.
        assertEquals(cat.name, text(bar, R.id.category, R.id.name));
    }

    @Test
    public void pagingGoesOnAfterLeavingDuringAPageLoad() {
        City city = start();
        Fragment list = categoryPanel();
        // Row 0 is 全部, so the list holds all categories and can page.
        reload(list, row(list.getView().findViewById(R.id.recyclerView1), 0));
        RecyclerView rv = list.getView().findViewById(R.id.recyclerView);
        // Page 2 is asked for and still loading (then fails) when a row opens its detail.
        CountDownLatch gate = new CountDownLatch(1);
        // Holds the request's thread until gate opens and then fails, so page 2 is still loading
        // when the detail opens.
        Interceptor held = chain -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // fails all the same
            }
            throw new IOException("server down");
        };
        client().interceptors().add(held);
        try {
            rv.layout(0, 0, 480, 800);
            rv.scrollBy(0, 100000);
            row(rv, 0).performClick();
            opened();
        } finally {
            // The interceptor is removed before the gate opens, so only the held request fails and
            // later requests reach the server.
            client().interceptors().remove(held);
            gate.countDown();
        }
        // Gives the failed page load time to finish before the list is shown again.
        TestUtil.settle(500);
        back();
        state(list, DisplayState.mainView);
        RecyclerView rv2 = list.getView().findViewById(R.id.recyclerView);
        List<String> pages = names(rule(city.id, -1, -1, -1, null), 1);
        pages.addAll(names(rule(city.id, -1, -1, -1, null), 2));
        rv2.layout(0, 0, 480, 800);
        rv2.scrollBy(0, 100000);
        TestUtil.waitFor(() -> rv2.getAdapter().getItemCount() == pages.size());
        // After the failure the list restarts from page 1, and scrolling to the end still loads
        // page 2.
        assertEquals(pages, texts(rv2, R.id.name));
    }

    @Test
    public void storedDistrictFiltersTheFirstGoodList() {
        City city = start();
        Area area = city.areas.get(0);
        Location l = WhxStorage.getInstance().getCurrentLocation();
        l.district = area.name;
        l.districtId = area.id;
        // Stored after start but before the category tap, so the goods list reads the district
        // when it opens.
        WhxStorage.getInstance().setCurrentLocation(l);
        View category = homeHeader().findViewById(R.id.category1);
        long cat = ((GoodCategory) category.getTag()).id;
        category.performClick();
        Fragment list = top();
        state(list, null);
        List<String> inArea = names(rule(city.id, cat, -1, area.id, null), 1);
        // Shows the area filter changes the results, so the next assertion can tell the filtered
        // list from the unfiltered one.
        assertNotEquals(names(rule(city.id, cat, -1, -1, null), 1), inArea);
        assertEquals(inArea, texts(list.getView().findViewById(R.id.recyclerView), R.id.name));
        assertEquals(area.name, text(list.getView().findViewById(R.id.content), R.id.location, R.id.name));
    }

    private static JsonObject request(Rule r) throws IOException {
        Buffer b = new Buffer();
        new ApiSearchGoods(r, 2).buildRequest().body().writeTo(b);
        // The form body carries the query in a data parameter. It is taken from after "&data=" up
        // to the next "&", Base64-decoded with default flags, and parsed as UTF-8 JSON.
        String data = b.readUtf8().split("&data=")[1].split("&")[0];
        return JsonParser.parseString(new String(Base64.decode(data, 0), "UTF-8")).getAsJsonObject();
    }

    @Test
    public void searchRuleMapsToRequestAndKeywordSurvivesFilterChange() throws IOException {
        // Fields set to -1 and a null keyword are left out, leaving only the type, page and
        // cityid.
        assertEquals("{\"type\":\"getMerchantGoodsListReq\",\"page\":2,\"cityid\":330100}",
                request(rule(330100, -1, -1, -1, null)).toString());
        Rule r = rule(330100, 1, 101, 330106, "火锅");
        r.priceMin = 0;
        r.priceMax = 50;
        r.order = Rule.Order.priceLow;
        // The whole JSON text is compared, so key order is part of the check. Price low becomes
        // order price with by asc, and the keyword is sent as title.
        assertEquals("{\"type\":\"getMerchantGoodsListReq\",\"page\":2,\"bid\":1,\"sid\":101,\"cityid\":330100,"
                + "\"areaid\":330106,\"order\":\"price\",\"by\":\"asc\",\"min\":0,\"max\":50,\"title\":\"火锅\"}", request(r).toString());
        r.priceMin = 500;
        r.priceMax = -1;
        r.order = Rule.Order.priceHigh;
        JsonObject q = request(r);
        // A priceMax of -1 leaves max out while min stays in, and price high becomes order price
        // with by desc.
        assertEquals("price desc 500 false", q.get("order").getAsString() + " " + q.get("by").getAsString() + " "
                + q.get("min") + " " + q.has("max"));
        r.order = Rule.Order.discountLow;
        q = request(r);
        assertEquals("discount asc", q.get("order").getAsString() + " " + q.get("by").getAsString());
        r.order = Rule.Order.none;
        q = request(r);
        // Order none sends neither order nor by.
        assertFalse(q.has("order") || q.has("by"));

        // A keyword list keeps its keyword when a filter changes.
        City city = start();
        // Opened directly with a keyword, so the list's rule has a keyword but no category.
        a.jumpNewFragment(FragmentGoodList.newInstance("双人"), "list");
        Fragment list = top();
        state(list, DisplayState.mainView);
        RecyclerView rv = list.getView().findViewById(R.id.recyclerView);
        r = rule(city.id, -1, -1, -1, "双人");
        assertEquals(names(r, 1), texts(rv, R.id.name));
        View bar = list.getView().findViewById(R.id.content);
        bar.findViewById(R.id.order).performClick();
        reload(list, bar.findViewById(R.id.orderPriceHigh));
        r.order = Rule.Order.priceHigh;
        assertTrue(names(r, 1).size() > 1);
        assertEquals(names(r, 1), texts(rv, R.id.name));
        // After the filter change, the title still shows the keyword and the results still match
        // it.
        assertEquals("双人", text(v(R.id.title)));
    }

    private Fragment openDetail(long id) {
        a.jumpNewFragment(FragmentGoodDetail.newInstance(id), "detail");
        View d = top().getView();
        // The detail is ready once its name text is non-empty.
        TestUtil.waitFor(() -> text(d, R.id.name).length() > 0);
        return top();
    }

    @Test
    public void goodDetailShowsServerDataCallsAndMaps() {
        start();
        ApiGetGoodDetail.GoodDetail d = new ApiGetGoodDetail(16).exportRun(client());
        View v = openDetail(16).getView();
        ApiGetGoodDetail.GoodInfo g = d.goodInfo;
        assertEquals(g.title, text(v, R.id.name));
        assertEquals(g.subTitle, text(v, R.id.subTitle));
        assertEquals(String.valueOf(g.price), text(v, R.id.price));
        assertEquals(a.getString(R.string.search_price_yuan, g.marketPrice), text(v, R.id.priceMarket));
        assertEquals(a.getString(R.string.gooddetail_zhe, g.discount), text(v, R.id.bay));
        assertEquals(a.getString(R.string.gooddetail_gift, g.giftPoints), text(v, R.id.giftPoints));
        // startTime and stopTime are multiplied by 1000 before formatting, just as the expected
        // string is built here.
        assertEquals(a.getString(R.string.gooddetail_time_range, g.startTime * 1000, g.stopTime * 1000), text(v, R.id.time));
        // The note is rendered in a WebView through loadDataWithBaseURL, so the shadow's last
        // loaded data is compared.
        assertEquals(g.note, shadowOf((WebView) v.findViewById(R.id.buyNote)).getLastLoadDataWithBaseURL().data);
        assertEquals(d.sellerInfo.shopName, text(v, R.id.shopName));
        assertEquals(d.sellerInfo.address, text(v, R.id.shopAddress));
        // Each section has its heading first.
        ViewGroup others = v.findViewById(R.id.otherContent), guess = v.findViewById(R.id.guessContent);
        // The +1 accounts for the section's heading, which is child 0, so the first good is child
        // 1.
        assertEquals(d.otherGoods.size() + 1, others.getChildCount());
        assertEquals(d.otherGoods.get(0).title, text(others.getChildAt(1), R.id.name));
        assertFalse(d.guessOtherGoods.isEmpty());
        assertEquals(d.guessOtherGoods.size() + 1, guess.getChildCount());
        assertEquals(d.guessOtherGoods.get(0).title, text(guess.getChildAt(1), R.id.name));
        assertEquals(d.guessOtherGoods.get(0).subTitle, text(guess.getChildAt(1), R.id.description));

        // Phone: the dialer with the shop's number; location: the map with the shop's marker.
        v.findViewById(R.id.phone).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + d.sellerInfo.officePhone, dial.getDataString());
        v.findViewById(R.id.location).performClick();
        // The intent started by the location tap is replayed to build MapActivity.
        MapActivity m = Robolectric.buildActivity(MapActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        MapView mv = m.findViewById(R.id.map);
        AMap map = mv.getMap();
        // geo is longitude, then latitude, joined by "|". The pipe is escaped because split takes
        // a regular expression.
        String[] lonLat = d.sellerInfo.geo.split("\\|");
        assertEquals(1, map.getMarkers().size());
        assertEquals(Double.parseDouble(lonLat[1]), map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(Double.parseDouble(lonLat[0]), map.getMarkers().get(0).getPosition().longitude, 1e-9);
        // The one marker must also be the one with its info window shown.
        assertSame(map.getMarkers().get(0), map.getInfoWindowMarker());
        assertEquals(Double.parseDouble(lonLat[1]), map.getCameraTarget().latitude, 1e-9);
        assertEquals(d.sellerInfo.shopName, text(mv, R.id.address));

        // Other and guess rows open their own detail.
        others.getChildAt(1).performClick();
        assertEquals(d.otherGoods.get(0).id, opened());
        back();
        guess.getChildAt(1).performClick();
        assertEquals(d.guessOtherGoods.get(0).id, opened());
    }

    @Test
    public void detailTabsAndFullScreenImages() {
        start();
        ApiGetGoodDetail.GoodDetail d = new ApiGetGoodDetail(16).exportRun(client());
        openDetail(16).getView().findViewById(R.id.imageDetail).performClick();
        Fragment tabs = top();
        TabLayout tl = tabs.getView().findViewById(R.id.tab);
        assertEquals(3, tl.getTabCount());
        assertEquals(a.getString(R.string.gooddetail_image_detail_product_images), tl.getTabAt(1).getText().toString());
        List<String> pages = new ArrayList<>();
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof FragmentWebview) {
                WebView w = f.getView().findViewById(R.id.webview);
                pages.add(shadowOf(w).getLastLoadDataWithBaseURL().data);
                // Robolectric loads no page, so onPageFinished is called by hand. The page's
                // LoadingLayout must then switch to mainView.
                shadowOf(w).getWebViewClient().onPageFinished(w, null);
                assertEquals(DisplayState.mainView, ((LoadingLayout) f.getView()).getDisplayState());
            }
        }
        // The pages are collected in child fragment order: the description first, then the
        // seller's about text, both filtered by preFilterWebcontent.
        assertEquals(Arrays.asList(UiUtils.preFilterWebcontent(d.goodInfo.description),
                UiUtils.preFilterWebcontent(d.sellerInfo.about)), pages);
        RecyclerView list = (RecyclerView) find(tabs, FragmentGoodDetailImages.FragmentImageList.class).getView();
        assertEquals(d.goodInfo.productImages.size(), list.getAdapter().getItemCount());
        // a fresh image loader, so the viewer's image isn't a memory-cache hit of the list's one
        RuntimeEnvironment.getApplication().onCreate();
        row(list, 1).findViewById(R.id.image).performClick();

        // The viewer opens at the tapped image; its spinner shows while that image loads.
        View full = top().getView();
        ViewPager pager = full.findViewById(R.id.viewPager1);
        assertEquals(d.goodInfo.title, text(full, R.id.title));
        // Row 1 was tapped, so the viewer shows the indicator 2/2, current item over image count,
        // and is on pager item 1.
        assertEquals("2/2", text(full, R.id.indicator));
        assertEquals(1, pager.getCurrentItem());
        View page = null;
        // Pager children are not kept in position order, so the tapped image's page is found by
        // its image URI.
        for (int i = 0; i < pager.getChildCount(); i++) {
            NetworkImageView iv = pager.getChildAt(i).findViewById(R.id.touchImageView1);
            if (d.goodInfo.productImages.get(1).url.equals(iv.getImageUri())) page = pager.getChildAt(i);
        }
        View progress = page.findViewById(R.id.progress);
        NetworkImageView image = page.findViewById(R.id.touchImageView1);
        boolean[] shown = {false};
        // shown[0] latches once the spinner is seen visible. The wait therefore passes only after
        // a visible-then-invisible change with a drawable set.
        TestUtil.waitFor(() -> (shown[0] |= progress.getVisibility() == View.VISIBLE)
                && progress.getVisibility() == View.INVISIBLE && image.getDrawable() != null);
        pager.setCurrentItem(0);
        assertEquals("1/2", text(full, R.id.indicator));

        // Empty content shows the empty view.
        a.jumpNewFragment(FragmentWebview.newInstance(null), "web");
        // null content leaves nothing to load, so the page shows the empty view at once.
        assertEquals(DisplayState.emptyView, ((LoadingLayout) top().getView()).getDisplayState());

        // A page shown again after the activity is made anew (rotation) keeps its content.
        a.jumpNewFragment(FragmentWebview.newInstance(d.goodInfo.description), "web");
        // Idles so the page is attached before the activity is recreated.
        top();
        main.recreate();
        a = main.get();
        // The page is back in loadingView after recreation, and the same filtered content is
        // loaded again.
        assertEquals(DisplayState.loadingView, ((LoadingLayout) top().getView()).getDisplayState());
        assertEquals(UiUtils.preFilterWebcontent(d.goodInfo.description),
                shadowOf((WebView) v(R.id.webview)).getLastLoadDataWithBaseURL().data);
    }
}
