package com.calravia.ui;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
}
