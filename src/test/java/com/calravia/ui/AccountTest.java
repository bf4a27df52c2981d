/*
 * Drives the account screens through MainActivity under Robolectric, clicking and typing as a user
 * would and waiting for the toasts and screen changes that follow the server's replies. start
 * opens the me tab, and top and v look up views on whichever fragment fills the main content.
 * register and login leave the app on known screens for the next step. Most tests make a fresh
 * phone number so they do not clash with earlier runs, while the seeded user carries fixed records
 * and orders. restart drops the storage singleton to check what survives a process restart.
 */
package com.calravia.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ashy.earl.api.ApiBase;
import ashy.earl.api.ApiManager;
import ashy.earl.imageloader.NetworkImageView;
import ashy.earl.widget.LoadingLayout;

import com.calravia.data.Location;
import com.calravia.data.OrderInfo;
import com.calravia.data.UserInfo;
import com.calravia.data.WhxStorage;
import com.calravia.net.ApiGetPointGoodDetail;
import com.calravia.net.ApiNewOrder;
import com.huijifen.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import whx.server.WhxServer;

/** The account screens (me tab, login, register, password, profile, records) driven by use. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Phone of the seeded user 1001, whose password is 123456.
     */
    private static final String SEED = "13800138000";
    /**
     * Set by start; every view lookup goes through this activity.
     */
    private MainActivity a;

    /** MainActivity with a stored city (no first-run picker), on the me tab. */
    private void start() {
        Location l = new Location();
        l.city = "杭州市";
        l.cityId = 330100;
        WhxStorage.getInstance().setCurrentLocation(l);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click is idled through, so the me tab is shown before start returns.
        click(a.findViewById(R.id.me));
    }

    private Fragment top() {
        // Screens replace each other in this one container, so this always gives the screen now
        // shown.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentMainContent);
    }

    private View v(int id) {
        // Ids are looked up on the shown screen only, so an id that belongs to another screen
        // gives null.
        return top().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private View me(int id) {
        // The me tab lives among the entry screen's child fragments, not in the main container.
        for (Fragment f : top().getChildFragmentManager().getFragments()) {
            if (f instanceof FragmentMe) return f.getView().findViewById(id);
        }
        throw new AssertionError("not on the me tab: " + top());
    }

    private static void click(View v) {
        // performClick would also run the listener of a disabled view, so this assertion keeps the
        // test to clicks a user could make.
        assertTrue(v.isEnabled());
        v.performClick();
        // Runs what the click posted, such as fragment transactions, before the next lookup.
        ShadowLooper.idleMainLooper();
    }

    private void type(int id, String s) {
        ((EditText) v(id)).setText(s);
    }

    /** Clicks the view and waits for the toast it leads to. */
    private static void clickToast(View v, String toast) {
        // Cleared first so that the same toast shown earlier cannot end the wait.
        ShadowToast.reset();
        click(v);
        TestUtil.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void waitTop(Class<?> c) {
        TestUtil.waitFor(() -> c.isInstance(top()));
    }

    /** Asks for a check code on the shown screen and returns the one the server sent. */
    private String code(String phone) {
        type(R.id.phone, phone);
        // The toast confirms the server issued the code before lastCode reads it.
        clickToast(v(R.id.obtainCheckcode), "验证码已发送");
        return WhxServer.lastCode(phone);
    }

    private static String freshPhone() {
        // Adding 100000000 gives a leading 1 that substring then drops, so the tail is always
        // eight digits. For example, a remainder of 42 gives 100000042, then 00000042, and the
        // phone 13900000042.
        return "139" + String.valueOf(System.nanoTime() % 100000000L + 100000000L).substring(1);
    }

    /** Registers through the login screen's register entry; ends on the login screen. */
    private String register(String pass) {
        String phone = freshPhone();
        // Starts from the me tab, where the icon opens login while logged out.
        click(me(R.id.userIcon));
        click(v(R.id.regist));
        type(R.id.checkcode, code(phone));
        type(R.id.password, pass);
        clickToast(v(R.id.register), "注册成功");
        // Registering closes the register screen and returns to login.
        waitTop(FragmentLogin.class);
        return phone;
    }

    /** On the login screen: logs in with the password, returns to the me tab. */
    private void login(String user, String pass) {
        type(R.id.username, user);
        type(R.id.password, pass);
        clickToast(v(R.id.login), "登录成功");
        waitTop(FragmentEntry.class);
    }

    /** Logs out, then the old password fails and the new one logs in. */
    private void onlyNewPasswordLogsIn(String phone, String oldPass, String newPass) {
        logout();
        click(me(R.id.userIcon));
        type(R.id.username, phone);
        type(R.id.password, oldPass);
        // The old password must fail before the new one is tried.
        clickToast(v(R.id.login), "登录失败");
        login(phone, newPass);
    }

    private void logout() {
        click(me(R.id.userIcon));
        click(v(R.id.logout));
        // The me tab shows the logged-out label again.
        assertEquals("点击登录", ((TextView) me(R.id.userName)).getText().toString());
    }

    /** A process restart as far as the stored account goes. */
    private static WhxStorage restart() throws Exception {
        // Clears the static instance so that getInstance below builds a new one from storage, as
        // after a process restart.
        Field f = WhxStorage.class.getDeclaredField("sSelf");
        f.setAccessible(true);
        f.set(null, null);
        return WhxStorage.getInstance();
    }

    /** Lays the shown list out tall (which pages in while the footer shows) and counts rows with the id. */
    private static int rows(View root, int rowId) {
        RecyclerView rv = (RecyclerView) root.findViewById(R.id.recyclerView);
        // A list on an unselected tab is not shown and counts as empty.
        if (!rv.isShown()) {
            return 0;
        }
        // A tall exact size lets the list lay out every row it has at once. Showing its footer is
        // what asks for the next page.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 20000);
        int n = 0;
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Rows are told apart from the footer by holding the given view id.
            if (rv.getChildAt(i).findViewById(rowId) != null) n++;
        }
        return n;
    }

    private static boolean loaded(View v) {
        // Any LoadingLayout still on its loading view means a request is outstanding; the walk
        // goes down through all children.
        if (v instanceof LoadingLayout && ((LoadingLayout) v).getDisplayState() == LoadingLayout.DisplayState.loadingView) {
            return false;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (!loaded(((ViewGroup) v).getChildAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static String rowText(View root, int row, int id) {
        RecyclerView rv = (RecyclerView) root.findViewById(R.id.recyclerView);
        // Child index equals row index only because the tall layout starts at the first row.
        return ((TextView) rv.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void meTabFollowsLoginState() {
        start();
        assertEquals("点击登录", ((TextView) me(R.id.userName)).getText().toString());
        // While logged out, each of these entries opens login, and close returns to the entry
        // screen.
        for (int id : new int[]{R.id.userIcon, R.id.poiObtainRecord, R.id.poiChangeRecord, R.id.securitySetting}) {
            click(me(id));
            assertTrue(top() instanceof FragmentLogin);
            click(v(R.id.close));
            assertTrue(top() instanceof FragmentEntry);
        }
        click(me(R.id.userIcon));
        login(SEED, "123456");
        assertEquals("小林", ((TextView) me(R.id.userName)).getText().toString());
        // Logging in fills the header with the user's name and icon.
        assertNotNull(((NetworkImageView) me(R.id.userIcon)).getImageUri());
        int[] ids = {R.id.userIcon, R.id.poiObtainRecord, R.id.poiChangeRecord, R.id.securitySetting};
        Class<?>[] screens = {FragmentUserInfo.class, FragmentObtainPoints.class,
                FragmentPointExchangeHistory.class, FragmentSafty.class};
        for (int i = 0; i < ids.length; i++) {
            click(me(ids[i]));
            assertTrue(screens[i].isInstance(top()));
            // leaves once the screen's lists are in, as a user would
            TestUtil.waitFor(() -> loaded(top().getView()));
            click(v(R.id.back));
        }
        logout();
    }

    @Test
    public void passwordLogin() {
        start();
        click(me(R.id.userIcon));
        clickToast(v(R.id.login), "请输入手机号码");
        type(R.id.username, SEED);
        clickToast(v(R.id.login), "请输入密码");
        // A refused empty field leaves the button label as it was.
        assertEquals("登录", text(R.id.login));
        type(R.id.password, "wrong");
        clickToast(v(R.id.login), "登录失败");
        // After a failed login the button is enabled and labelled again, and nothing is stored.
        assertTrue(v(R.id.login).isEnabled());
        assertEquals("登录", text(R.id.login));
        assertFalse(WhxStorage.getInstance().isLogined());
        login(SEED, "123456");
        UserInfo u = WhxStorage.getInstance().getUserInfo();
        assertEquals(1001, u.userId);
        assertEquals("小林", u.nikeName);
        assertEquals("10086001", u.qq);
    }

    // through the login screen, which closes itself once the phone login is done
    @Test
    public void phoneLoginWithCheckCode() {
        start();
        click(me(R.id.userIcon));
        click(v(R.id.loginWithPhone));
        // Ten digits keep the code button disabled.
        type(R.id.phone, "1380013800");
        assertFalse(v(R.id.obtainCheckcode).isEnabled());
        String code = code(SEED);
        // Sending starts a countdown shown on the button.
        assertEquals("60", text(R.id.obtainCheckcode));
        // Picks a code that surely differs from the real one.
        type(R.id.checkcode, code.equals("9999") ? "8888" : "9999");
        clickToast(v(R.id.login), "登录失败");
        assertFalse(WhxStorage.getInstance().isLogined());
        type(R.id.checkcode, code);
        clickToast(v(R.id.login), "登录成功");
        waitTop(FragmentEntry.class);
        assertEquals(1001, WhxStorage.getInstance().getUserInfo().userId);
        assertEquals("小林", ((TextView) me(R.id.userName)).getText().toString());
    }

    @Test
    public void registerThenLogin() {
        start();
        String phone = register("secret7");
        login(phone, "secret7");
        // A new user's default name is the prefix followed by the phone's last four digits.
        assertEquals("用户" + phone.substring(7), ((TextView) me(R.id.userName)).getText().toString());
    }

    @Test
    public void forgottenPasswordResetsAndLogsIn() {
        start();
        String phone = register("oldpass");
        click(v(R.id.forgotPass));
        // Next stays disabled until a check code is typed.
        assertFalse(v(R.id.next).isEnabled());
        type(R.id.checkcode, code(phone));
        click(v(R.id.next));
        assertTrue(top() instanceof FragmentForgetPassFinal);
        clickToast(v(R.id.login), "请输入新密码");
        type(R.id.newpass, "newpass");
        type(R.id.doublePass, "newpas");
        // The two new passwords must match before anything is sent.
        clickToast(v(R.id.login), "两次输入的新密码不一致");
        type(R.id.doublePass, "newpass");
        // The reset logs the user straight in.
        clickToast(v(R.id.login), "登录成功");
        waitTop(FragmentEntry.class);
        assertEquals(phone, WhxStorage.getInstance().getUserInfo().mobile);
        assertTrue(WhxStorage.getInstance().isLogined());
        onlyNewPasswordLogsIn(phone, "oldpass", "newpass");
    }

    @Test
    public void profileSavedWithAndWithoutAvatar() throws Exception {
        start();
        String phone = register("abcdef");
        login(phone, "abcdef");
        click(me(R.id.userIcon));
        assertEquals("用户" + phone.substring(7), text(R.id.nikename));
        assertEquals(phone, text(R.id.phone));
        type(R.id.nikename, "阿明");
        click(v(R.id.female));
        type(R.id.qq, "5566");
        type(R.id.email, "ming@example.com");
        clickToast(v(R.id.save), "保存成功");
        waitTop(FragmentEntry.class);
        // After a restart the saved profile is still stored.
        UserInfo kept = restart().getUserInfo();
        assertEquals("阿明", kept.nikeName);
        assertFalse(kept.male);
        assertEquals("5566", kept.qq);
        // the server has it: a fresh login reads it back
        logout();
        click(me(R.id.userIcon));
        login(phone, "abcdef");
        assertEquals("阿明", ((TextView) me(R.id.userName)).getText().toString());
        assertEquals("ming@example.com", WhxStorage.getInstance().getUserInfo().email);

        click(me(R.id.userIcon));
        click(v(R.id.imageContent));
        // Tapping the picture starts a chooser for a result.
        Intent pick = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        File img = new File(a.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(img)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Feeds the picked file back as the chooser's result would, since no picker runs under the
        // test.
        top().onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        // The preview shows the local file before anything is uploaded.
        assertTrue(((NetworkImageView) v(R.id.icon)).getImageUri().startsWith("file://"));
        clickToast(v(R.id.save), "保存成功");
        waitTop(FragmentEntry.class);
        String icon = restart().getUserInfo().icon;
        // After saving, the stored icon is the server's URL, which ends in .jpg although a PNG was
        // picked.
        assertTrue(icon, icon.matches("http://127\\.0\\.0\\.1:\\d+/img/av\\d+_\\d+\\.jpg"));
        logout();
        // Logging out also clears the stored login.
        assertFalse(restart().isLogined());
    }

    @Test
    public void passwordChange() {
        start();
        String phone = register("first1");
        login(phone, "first1");
        click(me(R.id.securitySetting));
        // Fields are checked in order (old, new, repeat, then match), each with its own toast,
        // before the server is asked.
        clickToast(v(R.id.save), "请输入原密码");
        type(R.id.oldpass, "wrong1");
        clickToast(v(R.id.save), "请输入新密码");
        type(R.id.newpass, "second2");
        clickToast(v(R.id.save), "请再次输入新密码");
        type(R.id.doublePass, "second3");
        clickToast(v(R.id.save), "两次输入的新密码不一致");
        type(R.id.doublePass, "second2");
        // The server refuses the wrong old password, and the button label comes back.
        clickToast(v(R.id.save), "保存失败");
        assertEquals("保存", text(R.id.save));
        type(R.id.oldpass, "first1");
        clickToast(v(R.id.save), "保存成功");
        waitTop(FragmentEntry.class);
        onlyNewPasswordLogsIn(phone, "first1", "second2");
    }

    // the seed user has 22 records (433 points) this month and 5 (183 points) last month
    @Test
    public void pointsRecordsByMonthWithPaging() {
        start();
        click(me(R.id.userIcon));
        login(SEED, "123456");
        click(me(R.id.poiObtainRecord));
        View root = top().getView();
        // The total arrives with the first page.
        TestUtil.waitFor(() -> "433".equals(text(R.id.points)));
        String month = text(R.id.month);
        // Only the first 20 rows are in before the next page loads.
        assertEquals(20, rows(root, R.id.shopName));
        // The tall layout shows the footer, which loads the remaining rows.
        TestUtil.waitFor(() -> rows(root, R.id.shopName) == 22);
        click(v(R.id.lastMonth));
        // The month label moves back.
        assertNotEquals(month, text(R.id.month));
        TestUtil.waitFor(() -> "183".equals(text(R.id.points)) && rows(root, R.id.shopName) == 5);
        click(v(R.id.nextMonth));
        assertEquals(month, text(R.id.month));
        TestUtil.waitFor(() -> "433".equals(text(R.id.points)));
    }

    // 19 more unhandled orders make two pages of the unhandled records
    @Test
    public void exchangeRecordsTabsWithPaging() {
        // Counts successful orders; any error fails the test at once.
        final int[] placed = {0};
        ApiBase.ApiListener l = new ApiBase.ApiListener() {
            public void onApiSucceed(int type, ApiBase<?> api, Object r) {
                placed[0]++;
            }

            public void onApiError(int type, ApiBase<?> api, ApiBase.ErrorInfo e) {
                throw new AssertionError(e);
            }
        };
        for (int i = 0; i < 19; i++) {
            OrderInfo o = new OrderInfo();
            o.pointGoodId = 13;
            o.count = 1;
            o.colorInfo = new ApiGetPointGoodDetail.ColorInfo();
            o.colorInfo.id = 131;
            o.contactor = "张三";
            o.phone = SEED;
            o.detailAddress = "文一路1号";
            // Each order uses its loop index as the request type, and all 19 are sent before the
            // screen opens.
            ApiManager.getInstance().request(new ApiNewOrder(o, 1001), i, l);
        }
        // Waits for all 19 so the list's first load sees them.
        TestUtil.waitFor(() -> placed[0] == 19);
        start();
        click(me(R.id.userIcon));
        login(SEED, "123456");
        click(me(R.id.poiChangeRecord));
        // The first child is the unhandled tab and the second the handled one.
        List<Fragment> tabs = top().getChildFragmentManager().getFragments();
        View unhandled = tabs.get(0).getView(), handled = tabs.get(1).getView();
        TestUtil.waitFor(() -> rows(unhandled, R.id.name) >= 20);
        assertEquals("待处理", rowText(unhandled, 0, R.id.state));
        // the next page ends with the seed's oldest unhandled order, not page 1 again
        TestUtil.waitFor(() -> rows(unhandled, R.id.name) > 20);
        int n = rows(unhandled, R.id.name);
        assertTrue(n < 40);
        assertEquals("2025-03-15 14:05", rowText(unhandled, n - 1, R.id.date));
        ((TabLayout) v(R.id.tab)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        // The seed user has four handled exchanges.
        TestUtil.waitFor(() -> rows(handled, R.id.name) == 4);
        assertEquals("已处理", rowText(handled, 0, R.id.state));
        assertEquals("2025-01-12 10:20", rowText(handled, 3, R.id.date));
    }

    @Test
    public void aboutUsWithoutLogin() {
        start();
        click(me(R.id.aboutUs));
        assertTrue(top() instanceof FragmentAboutus);
        assertEquals("积分购物　版本 1.0", text(R.id.version));
    }

    @Test
    public void registerButtonRule() {
        start();
        click(me(R.id.userIcon));
        click(v(R.id.regist));
        View register = v(R.id.register);
        // Register and the code button start disabled while the fields are empty.
        assertFalse(register.isEnabled());
        assertFalse(v(R.id.obtainCheckcode).isEnabled());
        // Each case is phone, code, password and whether register should be enabled. A password of
        // 6 or 16 characters passes and one of 5 or none does not; an empty code or a 10-digit
        // phone blocks it.
        String[][] cases = {
                {"13912345678", "1234", "123456", "on"},
                {"13912345678", "1234", "1234567890123456", "on"},
                {"13912345678", "1234", "12345", "off"},
                {"13912345678", "1234", "", "off"},
                {"13912345678", "", "123456", "off"},
                {"1391234567", "1234", "123456", "off"},
        };
        for (String[] c : cases) {
            type(R.id.phone, c[0]);
            type(R.id.checkcode, c[1]);
            type(R.id.password, c[2]);
            assertEquals(c[0] + " " + c[1] + " " + c[2], c[3].equals("on"), register.isEnabled());
            // The code button follows the phone length alone.
            assertEquals(c[0].length() == 11, v(R.id.obtainCheckcode).isEnabled());
        }
    }

    @Test
    public void checkCodeCountdownErrorAndRelease() {
        start();
        click(me(R.id.userIcon));
        click(v(R.id.regist));
        TextView button = (TextView) v(R.id.obtainCheckcode);
        // An 11-digit number that cannot get a code: the failure toast shows and the button is
        // released.
        type(R.id.phone, "23456789012");
        clickToast(button, "获取验证码失败，请重试");
        assertTrue(button.isEnabled());
        assertEquals("获取验证码", button.getText().toString());
        code(freshPhone());
        assertEquals("60", button.getText().toString());
        assertFalse(button.isEnabled());
        // The countdown steps once a second on the main looper.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("59", button.getText().toString());
        // After 60 seconds in all, the button is back to its label and enabled.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals("获取验证码", button.getText().toString());
        assertTrue(button.isEnabled());
        code(freshPhone());
        click(v(R.id.back));
        // After leaving the screen the button still reads 60, so the countdown no longer ticks on
        // it.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("60", button.getText().toString());
    }

    @Test
    public void storedLoginStateAndLogout() throws Exception {
        WhxStorage s = WhxStorage.getInstance();
        // Before any login a user object is still returned, though not logged in.
        assertNotNull(s.getUserInfo());
        assertFalse(s.isLogined());
        UserInfo u = new UserInfo();
        u.userId = 7;
        u.nikeName = "甲";
        s.saveUserInfo(u);
        s = restart();
        // A stored positive id survives the restart as logged in.
        assertTrue(s.isLogined());
        assertEquals("甲", s.getUserInfo().nikeName);
        s.getUserInfo().userId = -1;
        s.saveUserInfo(s.getUserInfo());
        s = restart();
        // An id of -1 counts as logged out, but the other fields stay stored.
        assertFalse(s.isLogined());
        assertEquals("甲", s.getUserInfo().nikeName);
        u.userId = 0;
        s.saveUserInfo(u);
        // Id 0 counts as logged out too, without a restart.
        assertFalse(s.isLogined());
    }
}
