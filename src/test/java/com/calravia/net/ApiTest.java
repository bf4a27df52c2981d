/*
 * Drives each request class through ApiManager against the local test server and checks the models
 * the app gets back. The static helpers do all the sending: send waits until the listener fills
 * the second slot, ok turns any error into an assertion failure and returns the parsed model, and
 * error insists on a failure and digs out the server's message. The tests rest on the server's
 * seeded data: fixed ids, names and counts for the catalogue, plus user 1001 with existing orders
 * and point records. The account test makes its own user so that repeated runs do not collide.
 */
package com.calravia.net;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import ashy.earl.api.ApiBase;
import ashy.earl.api.ApiManager;

import com.calravia.data.*;
import com.calravia.ui.FragmentPointRule;
import com.calravia.ui.FragmentRule;
import com.calravia.ui.TestUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import whx.server.WhxServer;

/** Every Api* request sent through ApiManager to the replacement server, read back as the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /** Sends the request and waits for its reply on the main loop: {okResult, "ok" or the ErrorInfo}. */
    static Object[] send(ApiBase<?> api) {
        // Slot 0 holds the parsed result and slot 1 the outcome. Slot 1 stays null until a
        // callback runs, so it doubles as the done flag.
        final Object[] r = new Object[2];
        // The 1 is the request type passed back to both callbacks; nothing here reads it.
        ApiManager.getInstance().request(api, 1, new ApiBase.ApiListener() {
            @Override
            public void onApiSucceed(int type, ApiBase<?> a, Object ok) {
                // The result is stored before the flag in slot 1, so the wait never sees "ok" with
                // an empty result.
                r[0] = ok;
                r[1] = "ok";
            }

            @Override
            public void onApiError(int type, ApiBase<?> a, ApiBase.ErrorInfo e) {
                // On failure slot 0 stays null and slot 1 holds the ErrorInfo itself.
                r[1] = e;
            }
        });
        // Blocks until either callback has run; a request that never answers hangs here rather
        // than returning nulls.
        TestUtil.waitFor(() -> r[1] != null);
        return r;
    }

    @SuppressWarnings("unchecked")
    static <T> T ok(ApiBase<T> api) {
        Object[] r = send(api);
        // The "ok" string is not a Throwable, so only an ErrorInfo lands here. It becomes the
        // cause of an AssertionError named after the request class, so a failing test shows which
        // call broke.
        if (r[1] instanceof Throwable) throw new AssertionError(api.getClass().getSimpleName(), (Throwable) r[1]);
        return (T) r[0];
    }

    /** The server's message carried to onApiError. */
    static String error(ApiBase<?> api) {
        Object[] r = send(api);
        assertTrue(api.getClass().getSimpleName() + " succeeded", r[1] instanceof ApiBase.ErrorInfo);
        Throwable t = (Throwable) r[1];
        while (t.getCause() != null) t = t.getCause();
        return t.getMessage();
    }

    static List<Long> ids(List<?> models) throws Exception {
        List<Long> ids = new ArrayList<>();
        // Reads the public field named id by reflection. getLong widens int ids too, and a model
        // without such a field throws, which fails the test.
        for (Object m : models) ids.add(m.getClass().getField("id").getLong(m));
        return ids;
    }

    /**
     * Boxes the expected ids so they compare equal, through List.equals, to the list built from
     * the models.
     */
    static List<Long> ids(long... ids) {
        List<Long> l = new ArrayList<>();
        for (long id : ids) l.add(id);
        return l;
    }

    @Test
    public void checkUpdateReturnsVersionRecord() {
        ApiCheckUpdate api = new ApiCheckUpdate();
        UpdateInfo u = ok(api);
        api.cancel(); // too late: the reply is in, nothing is left to cancel
        assertEquals("1.2.0", u.version);
        assertEquals("6.8M", u.apkSize);
        assertEquals("发现新版本", u.hintTitle);
        assertTrue(u.message.startsWith("1. "));
        assertFalse(u.forceUpdate);
        // The download address is built on the local server's host and port, so only its start and
        // its file name are fixed.
        assertTrue(u.address, u.address.startsWith("http://127.0.0.1:") && u.address.endsWith("/download/whx-1.2.0.apk"));
    }

    @Test
    public void catalogueRequests() throws Exception {
        // Ids are compared as ordered lists, so these lines also check the order the server sends.
        ApiGetHomeInfo.HomeInfo home = (ApiGetHomeInfo.HomeInfo) ok(new ApiGetHomeInfo());
        assertEquals(ids(1, 10, 19), ids(home.headerImages));
        assertEquals("湖畔双人火锅套餐", home.headerImages.get(0).name);
        assertEquals(6, home.categories.size());
        assertEquals("美食", home.categories.get(0).name);
        assertEquals(ids(2, 5, 12), ids(home.hotMerchantGoods));
        assertEquals(4, home.merchantGoods.size());
        assertEquals(3800, home.hotMallGoods.get(0).points);
        assertEquals(328f, home.hotMerchantGoods.get(0).marketPrice, 0);

        ApiGetPointHomeInfo.PointHomeInfo points = ok(new ApiGetPointHomeInfo());
        assertEquals(ids(7, 11, 14), ids(points.headerImages));
        PointCategory digital = points.categories.get(0);
        assertEquals(4, points.categories.size());
        assertEquals(5, digital.count);
        assertEquals(3, digital.subPointCategories.get(1).count);
        assertEquals(ids(1, 2, 3, 4), ids(digital.pointInfos));
        assertEquals("蓝牙耳机", digital.pointInfos.get(0).name);

        List<City> cities = ok(new ApiGetCitys());
        assertEquals(4, cities.size());
        assertEquals("杭州市", cities.get(0).name);
        assertEquals(330102, cities.get(0).areas.get(0).id);
        assertEquals("浦东新区", cities.get(1).areas.get(3).name);

        // The category request is made with this stored city, 330100, in place.
        Location loc = new Location();
        loc.cityId = 330100;
        WhxStorage.getInstance().setCurrentLocation(loc);
        List<RuleGoodCategory> cats = ok(new ApiGetGoodCategory());
        assertEquals("美食", cats.get(0).name);
        assertEquals(6, cats.get(0).count);
        assertEquals(2, cats.get(0).subGoodCategories.get(1).count);

        List<Hotword> words = ok(new ApiGetHotWords());
        assertEquals(10, words.size());
        assertEquals("火锅", words.get(0).title);

        ApiGetGoodDetail.GoodDetail d = ok(new ApiGetGoodDetail(1));
        assertEquals("湖畔双人火锅套餐", d.goodInfo.title);
        assertEquals(128f, d.goodInfo.price, 0);
        assertEquals(5.9f, d.goodInfo.discount, 0.001);
        assertEquals(3, d.goodInfo.images.size());
        assertEquals(2, d.goodInfo.productImages.size());
        // stopTime is compared in seconds, so the seeded offer must end after now.
        assertTrue(d.goodInfo.stopTime > System.currentTimeMillis() / 1000);
        assertEquals("湖畔小馆", d.sellerInfo.shopName);
        assertEquals("120.1480|30.2595", d.sellerInfo.geo);
        assertEquals(330106, d.sellerInfo.areaId);
        assertEquals(ids(2, 3, 4, 16), ids(d.otherGoods));
        assertEquals(ids(5, 6, 7, 8), ids(d.guessOtherGoods));
        assertEquals("商品不存在", error(new ApiGetGoodDetail(999)));
        // Sent a second time to read the error type: a refusal by the server arrives as an api
        // error, not a network one.
        assertEquals(ApiBase.ErrorInfo.ErrorType.api, ((ApiBase.ErrorInfo) send(new ApiGetGoodDetail(999))[1]).errorType);

        ApiGetPointGoodDetail.GoodInfo p = ok(new ApiGetPointGoodDetail(1)).goodInfo;
        assertEquals("蓝牙耳机", p.title);
        assertEquals(3800, p.points);
        assertEquals("WX00001", p.no);
        assertEquals("11", p.smallCategory);
        assertEquals(3, p.images.size());
        assertTrue(p.images.get(0).url.endsWith(".png"));
        assertEquals(ids(11, 12), ids(p.colorInfo));
        assertEquals("白色", p.colorInfo.get(1).color);
        // The product's stock equals the sum of the stock of its two colours.
        assertEquals(p.store, p.colorInfo.get(0).store + p.colorInfo.get(1).store);
    }

    @Test
    public void goodsListsFilterSortAndPage() throws Exception {
        FragmentRule.Rule rule = new FragmentRule.Rule();
        rule.cityId = 330100;
        rule.categoryId = 1;
        rule.priceMax = 150;
        // With category 1, a price cap of 150 and the highest-price order, the reply must hold
        // exactly these five goods in this order.
        rule.order = FragmentRule.Rule.Order.priceHigh;
        ApiSearchGoods.SearchResult r = ok(new ApiSearchGoods(rule, 1));
        assertEquals(ids(16, 1, 4, 25, 3), ids(r.goodInfos));
        assertEquals("片儿川+小菜+饮品", r.goodInfos.get(4).description);
        assertEquals(22f, r.goodInfos.get(4).price, 0);

        rule = new FragmentRule.Rule();
        rule.cityId = 330100;
        rule.areaId = 330108;
        rule.keyword = "一晚";
        assertEquals(ids(10, 11), ids(ok(new ApiSearchGoods(rule, 1)).goodInfos));
        // -1 and null lift the area and keyword filters again, so page 2 covers the whole city.
        rule.areaId = -1;
        rule.keyword = null;
        r = ok(new ApiSearchGoods(rule, 2));
        assertEquals(ids(11, 12, 13, 14, 15, 16, 25), ids(r.goodInfos));
        // Page 2 at size 10 holding only seven goods is a short last page.
        assertEquals(2, r.page);
        assertEquals(10, r.pageSize);

        FragmentPointRule.PointRule pr = new FragmentPointRule.PointRule();
        pr.categoryId = 1;
        pr.priceMin = 2500;
        pr.order = FragmentPointRule.PointRule.Order.pointLow;
        ApiSearchPoints.SearchResult pts = ok(new ApiSearchPoints(pr, 1));
        // pointLow orders by rising points; the last of these four costs 9800.
        assertEquals(ids(2, 4, 1, 14), ids(pts.goodInfos));
        assertEquals(9800, pts.goodInfos.get(3).points);
        pr = new FragmentPointRule.PointRule();
        pr.subCategoryId = 42;
        pr.keyword = "凤梨";
        // A sub-category and a keyword together narrow the result to one good.
        assertEquals(ids(13), ids(ok(new ApiSearchPoints(pr, 1)).goodInfos));
    }

    /**
     * Native graphics mode so that Bitmap.compress below writes real JPEG bytes for the upload.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void accountRequests() throws Exception {
        // Builds a fresh 11-digit number from the clock so reruns do not hit the
        // already-registered error. For example, nanoTime/1000 = 123456789012 gives 56789012 and
        // the phone 13956789012; %08d keeps leading zeros.
        String phone = "139" + String.format(Locale.ROOT, "%08d", (System.nanoTime() / 1000) % 100000000);
        ok(new ApiObtainCheckcode(phone));
        // Reads the code the server issued for this phone, as a user would read it from a message.
        String code = WhxServer.lastCode(phone);
        // Appending a digit makes the code wrong, so this attempt is refused before the real
        // registration.
        assertEquals("验证码错误", error(new ApiRegister(phone, code + "1", "pass1")));
        // Registration replies with the new user id as a string.
        long id = Long.parseLong(ok(new ApiRegister(phone, code, "pass1")));
        assertEquals("该手机号已注册", error(new ApiRegister(phone, code, "pass1")));

        assertEquals("密码错误", error(new ApiLogin(phone, "wrong")));
        UserInfo u = ok(new ApiLogin(phone, "pass1"));
        assertEquals(id, u.userId);
        assertEquals(phone, u.userName);
        assertEquals(phone, u.mobile);
        // A new user starts as male, with an icon named after the id.
        assertTrue(u.male);
        assertTrue(u.icon, u.icon.endsWith("/img/u" + id + ".png"));

        ok(new ApiObtainCheckcode(phone));
        code = WhxServer.lastCode(phone);
        // This login overload takes the code as an int; one more than the real code is always
        // wrong.
        assertEquals("验证码错误", error(new ApiLogin(phone, Integer.parseInt(code) + 1)));
        // A new code is requested before the good attempt.
        ok(new ApiObtainCheckcode(phone));
        assertEquals(id, ok(new ApiLogin(phone, Integer.parseInt(WhxServer.lastCode(phone)))).userId);

        u.nikeName = "新昵称";
        u.male = false;
        u.qq = "12345";
        u.email = "a@b.cn";
        ok(new ApiSaveUserInfo(u));
        ApiLogin.InnerInfo info = ok(new ApiLogin.ApiGetUserInfo(id));
        assertEquals("新昵称", info.nikeName);
        // Saving male = false reads back as sex 2.
        assertEquals(2, info.sex);
        assertEquals("12345", info.qq);
        assertEquals("a@b.cn", info.email);

        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg");
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Uploading replies with the new icon's URL, and the next login returns the same URL.
        String icon = ok(new ApiSaveUserIcon(id, jpeg.getPath()));
        assertTrue(icon, icon.contains("/img/av" + id + "_"));
        assertEquals(icon, ok(new ApiLogin(phone, "pass1")).icon);
        // The served icon is fetched with ApiManager's own HTTP client.
        byte[] served = ApiManager.getInstance().obtainInnerClient()
                .newCall(new com.squareup.okhttp.Request.Builder().url(icon).build()).execute().body().bytes();
        // JPEG data opens with the bytes 0xFF, 0xD8. With served[1] as the high byte they make
        // 0xd8ff, so the server kept the upload as JPEG.
        assertEquals(0xd8ff, (served[1] & 0xff) << 8 | served[0] & 0xff);

        assertEquals("原密码错误", error(new ApiSavePass(id, "wrong", "pass2")));
        ok(new ApiSavePass(id, "pass1", "pass2"));
        // The old password stops working as soon as the change is saved.
        assertEquals("密码错误", error(new ApiLogin(phone, "pass1")));
        ok(new ApiLogin(phone, "pass2"));

        ok(new ApiObtainCheckcode(phone));
        // "1" stands in as a wrong code while a real one is pending.
        assertEquals("验证码错误", error(new ApiFindPassword(phone, "pass3", "1")));
        assertEquals(id, ok(new ApiFindPassword(phone, "pass3", WhxServer.lastCode(phone))).userId);
        assertEquals(id, ok(new ApiLogin(phone, "pass3")).userId);
    }

    @Test
    public void ordersAndPoints() throws Exception {
        // Counts user 1001's open exchanges first, so the check below holds whatever earlier tests
        // ordered. A page size of 100 is used to fetch them all.
        int before = ok(new ApiGetPointExchanges(1, 100, 1001, false)).exchangeInfos.size();
        OrderInfo o = new OrderInfo();
        o.pointGoodId = 13;
        o.count = 2;
        o.colorInfo = new ApiGetPointGoodDetail.ColorInfo();
        o.colorInfo.id = 131;
        o.contactor = "Иван"; // Cyrillic: code points below U+1000, escaped with a leading 0
        o.phone = "13900001111";
        o.sheng = "浙江省";
        o.city = "杭州市";
        o.area = "西湖区";
        o.detailAddress = "文三路1号";
        o.postcode = "310000";
        o.common = "";
        // The new-order request yields true on success.
        assertTrue(ok(new ApiNewOrder(o, 1001)));
        List<ExchangeInfo> open = ok(new ApiGetPointExchanges(1, 100, 1001, false)).exchangeInfos;
        assertEquals(before + 1, open.size());
        // The newest order comes first in the open list.
        assertEquals("手工凤梨酥", open.get(0).title);
        assertEquals("原味", open.get(0).color);
        assertEquals(2, open.get(0).count);
        assertEquals(1600, open.get(0).points);
        o.colorInfo.id = 999;
        // An unknown colour id is refused with the server's colour message.
        assertEquals("请选择颜色", error(new ApiNewOrder(o, 1001)));

        // Reads page 2 of the handled exchanges, at page size 2.
        ApiGetPointExchanges.Result done = ok(new ApiGetPointExchanges(2, 2, 1001, true));
        assertEquals(2, done.page);
        assertEquals(2, done.pageSize);
        assertEquals(2, done.exchangeInfos.size());
        assertEquals("保湿面霜", done.exchangeInfos.get(0).title);
        assertEquals("西湖龙井茶叶礼盒", done.exchangeInfos.get(1).title);

        // Covers the whole current month, from the first of this month to the first of the next.
        // plusMonths rolls December into the next year.
        LocalDate m = LocalDate.now().withDayOfMonth(1), next = m.plusMonths(1);
        // The day is written unpadded as "1", unlike the month.
        String from = String.format(Locale.CHINA, "%04d-%02d-1", m.getYear(), m.getMonthValue());
        String to = String.format(Locale.CHINA, "%04d-%02d-1", next.getYear(), next.getMonthValue());
        ApiGetPontsRecords.PointRecordResult rec = ok(new ApiGetPontsRecords(1001, 1, 10, from, to));
        // pointsTotal is for the whole range, so it stays 433 on every page.
        assertEquals(433, rec.pointsTotal);
        assertEquals(10, rec.records.size());
        assertEquals(24, rec.records.get(0).points);
        assertEquals("运河星光KTV", rec.records.get(0).shopName);
        assertTrue(rec.records.get(0).time, rec.records.get(0).time.endsWith("-21 19:30"));
        // Page 3 at size 10 holds only the last two records of the month.
        rec = ok(new ApiGetPontsRecords(1001, 3, 10, from, to));
        assertEquals(2, rec.records.size());
        assertEquals(433, rec.pointsTotal);
    }
}
