package com.calravia.ui;

import static org.junit.Assert.*;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import ashy.earl.imageloader.NetworkImageView;
import com.calravia.data.Location;
import com.calravia.data.UserInfo;
import com.calravia.data.WhxStorage;
import com.huijifen.android.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Points mall (plan.md J12-J15) driven through the real screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {
    MainActivity act;

    void start(boolean login) {
        Location l = new Location();
        l.province = "浙江省"; l.cityId = 330100; l.city = "杭州市"; l.districtId = 330106; l.district = "西湖区";
        WhxStorage.getInstance().setCurrentLocation(l);
        if (login) {
            UserInfo u = new UserInfo();
            u.userId = 1001;
            u.userName = "13800138000";
            WhxStorage.getInstance().saveUserInfo(u);
        }
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) act.findViewById(R.id.fragmentContent)).setCurrentItem(1);
    }

    Fragment top() {
        return act.getSupportFragmentManager().findFragmentById(R.id.fragmentMainContent);
    }

    <T extends Fragment> T waitTop(Class<T> c) {
        TestUtil.waitFor(() -> c.isInstance(top()) && top().getView() != null);
        return c.cast(top());
    }

    void back() {
        act.getSupportFragmentManager().popBackStackImmediate();
    }

    /** Texts (R.id.name) of the rows a list shows. */
    List<String> names(View root, int listId) {
        RecyclerView rv = root.findViewById(listId);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.name);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    void assertNames(View root, int listId, String... expected) {
        try {
            TestUtil.waitFor(() -> names(root, listId).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(expected), names(root, listId));
        }
    }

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
        TestUtil.waitFor(() -> true);
    }

    FragmentPointHome home() {
        List<Fragment> fs = top().getChildFragmentManager().getFragments();
        for (Fragment f : fs) if (f instanceof FragmentPointHome) return (FragmentPointHome) f;
        throw new AssertionError();
    }

    FragmentPointList search(Fragment from, int searchId, String keyword) {
        click(from.getView(), searchId);
        FragmentHomeSearch search = waitTop(FragmentHomeSearch.class);
        ((TextView) search.getView().findViewById(R.id.searchText)).setText(keyword);
        click(search.getView(), R.id.search);
        return waitTop(FragmentPointList.class);
    }

    View rule(FragmentPointList list) {
        assertEquals(1, list.getChildFragmentManager().getFragments().size());
        return list.getChildFragmentManager().findFragmentByTag(FragmentPointRule.class.getName()).getView();
    }

    @Test
    public void pointList_filtersKeepKeywordAndPages() {
        start(false);
        row(home().getView(), R.id.recyclerView, "数码家电").findViewById(R.id.groupContent).performClick();
        FragmentPointList list = waitTop(FragmentPointList.class);
        View lv = list.getView();
        assertNames(lv, R.id.recyclerView, "蓝牙耳机", "快充移动电源", "便携榨汁杯", "电热水壶", "智能台灯");
        View rule = rule(list);
        // points band 2000-4000, market price low to high
        click(rule, R.id.order);
        click(rule, R.id.choice3);
        click(rule, R.id.orderPriceLow);
        assertNames(lv, R.id.recyclerView, "便携榨汁杯", "快充移动电源", "电热水壶", "蓝牙耳机");
        click(rule, R.id.category);
        assertNames(rule, R.id.recyclerView1, "全部", "数码家电", "居家日用", "美妆个护", "食品饮料");
        row(rule, R.id.recyclerView1, "居家日用").performClick();
        assertNames(rule, R.id.recyclerView2, "全部", "厨具", "床品");
        row(rule, R.id.recyclerView2, "全部").performClick();
        assertNames(lv, R.id.recyclerView, "记忆棉枕头");
        // band off, no order, all categories: a full first page, the next page on reaching the end
        click(rule, R.id.order);
        click(rule, R.id.choice3);
        click(rule, R.id.orderAuto);
        click(rule, R.id.category);
        row(rule, R.id.recyclerView1, "全部").performClick();
        assertNames(lv, R.id.recyclerView, "蓝牙耳机", "快充移动电源", "便携榨汁杯", "电热水壶", "不粘炒锅",
                "陶瓷餐具套装", "纯棉四件套", "记忆棉枕头", "保湿面霜", "洗护套装", "西湖龙井茶叶礼盒", "坚果大礼包",
                "手工凤梨酥", "智能台灯", "防晒喷雾");
        // keyword list from the list's own search; the keyword stays under a new order (G3)
        list = search(list, R.id.search, "套");
        lv = list.getView();
        assertEquals("套", ((TextView) lv.findViewById(R.id.title)).getText().toString());
        assertNames(lv, R.id.recyclerView, "陶瓷餐具套装", "纯棉四件套", "洗护套装");
        rule = rule(list);
        click(rule, R.id.order);
        click(rule, R.id.orderPriceHigh);
        assertNames(lv, R.id.recyclerView, "纯棉四件套", "陶瓷餐具套装", "洗护套装");
        // list -> detail -> back: one filter bar, one "all" row, and it still filters (G12)
        row(lv, R.id.recyclerView, "洗护套装").performClick();
        waitTop(FragmentPointGoodDetail.class);
        back();
        list = waitTop(FragmentPointList.class);
        lv = list.getView();
        assertNames(lv, R.id.recyclerView, "纯棉四件套", "陶瓷餐具套装", "洗护套装");
        rule = rule(list);
        click(rule, R.id.category);
        assertNames(rule, R.id.recyclerView1, "全部", "数码家电", "居家日用", "美妆个护", "食品饮料");
        row(rule, R.id.recyclerView1, "居家日用").performClick();
        row(rule, R.id.recyclerView2, "全部").performClick();
        assertNames(lv, R.id.recyclerView, "陶瓷餐具套装", "纯棉四件套");
    }

    View childAt(View root, int listId, int i) {
        RecyclerView rv = root.findViewById(listId);
        TestUtil.waitFor(() -> names(root, listId) != null && rv.getChildCount() > i);
        return rv.getChildAt(i);
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    <T extends Fragment> T child(Fragment parent, Class<T> c) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
        throw new AssertionError("no " + c.getSimpleName());
    }

    /** Opens a points goods from the points home and waits for its detail. */
    FragmentPointGoodDetail detail(String name) {
        row(home().getView(), R.id.recyclerView, name).performClick();
        FragmentPointGoodDetail d = waitTop(FragmentPointGoodDetail.class);
        TestUtil.waitFor(() -> d.getView().findViewById(R.id.buy).isEnabled());
        return d;
    }

    void assertViewer(int pos, String url) {
        FragmentFullScreenImage f = waitTop(FragmentFullScreenImage.class);
        assertEquals(pos, f.getArguments().getInt(FragmentFullScreenImage.KEY_POS));
        assertEquals(url, f.getArguments().getStringArrayList(FragmentFullScreenImage.KEY_URLS).get(pos));
        back();
    }

    @Test
    public void pointDetail_showsGoodsTabsViewerAndGetPoints() {
        start(false);
        FragmentPointGoodDetail d = detail("蓝牙耳机");
        View v = d.getView();
        assertEquals("蓝牙耳机", text(v, R.id.name));
        assertEquals("3800", text(v, R.id.points));
        assertEquals("市场价：¥199.00", text(v, R.id.priceMarket));
        assertEquals("商品编号：WX00001", text(v, R.id.goodNo));
        TabLayout tabs = v.findViewById(R.id.tab);
        assertEquals(3, tabs.getTabCount());
        assertEquals("规格参数", tabs.getTabAt(2).getText().toString());
        assertEquals("商品编号：WX00001\n库存：有货\n配送方式：平台配送",
                text(child(d, FragmentPointGoodDetail.FragmentText.class).getView(), R.id.basicInfo));
        WebView web = child(d, FragmentWebview.class).getView().findViewById(R.id.webview);
        assertTrue(Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<td>WX00001</td>"));
        // the images tab and the banner open the full-screen viewer at the tapped image (G8)
        View images = child(d, FragmentPointGoodDetail.FragmentImages.class).getView();
        NetworkImageView second = childAt(images, R.id.recyclerView, 1).findViewById(R.id.image);
        String url = second.getImageUri();
        second.performClick();
        assertViewer(1, url);
        d = waitTop(FragmentPointGoodDetail.class);
        ViewPager banner = d.getView().findViewById(R.id.headerImages);
        TestUtil.waitFor(() -> banner.getChildCount() > 1);
        NetworkImageView page = (NetworkImageView) banner.getChildAt(1);
        url = page.getImageUri();
        page.performClick();
        assertViewer(1, url);
        d = waitTop(FragmentPointGoodDetail.class);
        click(d.getView(), R.id.getPointHint);
        assertTrue(child(d, DialogGetPoints.class).getDialog().isShowing());
    }
}
