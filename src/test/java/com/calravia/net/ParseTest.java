/*
 * Feeds a fixed reply to the request classes' parsers without any network. It then sends a parsed
 * detail through a Bundle and a Parcel and checks the copy field by field. check is shared by both
 * tests, so any field the parcel code drops fails the same assertions the parser passes.
 */
package com.calravia.net;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The net classes' parsers on a fixed reply, and a parsed model carried as fragment arguments carry it. */
@RunWith(RobolectricTestRunner.class)
public class ParseTest {
    /**
     * org.json accepts the single quotes. id and price arrive as strings and merchant_id as a
     * number, and check expects each converted to the model's type.
     */
    static final String DETAIL = "{'result':10000,'data':{"
            + "'merchantGoodsDetail':{'id':'7','title':'T','sub_title':'S','price':'12.5','market_price':20,"
            + "'imageList':[{'url':'a'},{'url':'b'}],'valid_end_time':1700000000123,'gift_points':3},"
            + "'merchantDetail':{'shop_name':'Shop','bmap':'1|2','city':330100},"
            + "'merchantOtherProductList':[{'id':8,'title':'O','merchant_id':5}],'merchantProductList':[]}}";

    static ApiGetGoodDetail.GoodDetail detail() throws Throwable {
        return new ApiGetGoodDetail(7).parseResult(new JSONObject(DETAIL));
    }

    static void check(ApiGetGoodDetail.GoodDetail d) {
        assertEquals(7, d.goodInfo.id);
        assertEquals("S", d.goodInfo.subTitle);
        assertEquals(12.5f, d.goodInfo.price, 0);
        assertEquals(20f, d.goodInfo.marketPrice, 0);
        // The timestamp is copied unchanged.
        assertEquals(1700000000123L, d.goodInfo.stopTime);
        assertEquals(3, d.goodInfo.giftPoints);
        assertEquals("b", d.goodInfo.images.get(1).url);
        // productImages is absent from the reply and stays null, while the empty
        // merchantProductList gives an empty list.
        assertNull(d.goodInfo.productImages);
        assertEquals("Shop", d.sellerInfo.shopName);
        assertEquals("1|2", d.sellerInfo.geo);
        assertEquals(330100, d.sellerInfo.cityId);
        assertEquals("5", d.otherGoods.get(0).sellerId);
        assertEquals(8, d.otherGoods.get(0).id);
        assertTrue(d.guessOtherGoods.isEmpty());
    }

    @Test
    public void parsersReadApiReply() throws Throwable {
        check(detail());
        // The update reply is read from data alone, without a result field.
        com.calravia.data.UpdateInfo u = new ApiCheckUpdate().parseResult(
                new JSONObject("{'data':{'version':'1.3','forceUpdate':true,'apkSize':'2M'}}"));
        assertTrue(u.forceUpdate);
        assertEquals("1.3", u.version);
        assertEquals("2M", u.apkSize);
    }

    @Test
    public void modelCarriedThroughParcel() throws Throwable {
        ApiGetGoodDetail.GoodDetail d = detail();
        Bundle args = new Bundle();
        args.putParcelable("detail", d);
        // The images go in a second entry as a copied ArrayList, which is what
        // putParcelableArrayList takes.
        args.putParcelableArrayList("images", new ArrayList<>(d.goodInfo.images));
        Parcel p = Parcel.obtain();
        args.writeToParcel(p, 0);
        // Rewinds so the bundle is read from the start.
        p.setDataPosition(0);
        // The test's class loader is passed so the app's Parcelable classes can be found when the
        // entries are read.
        Bundle back = p.readBundle(getClass().getClassLoader());
        p.recycle();
        ApiGetGoodDetail.GoodDetail copy = back.getParcelable("detail");
        // A different instance shows the model was rebuilt from the parcel.
        assertNotSame(d, copy);
        check(copy);
        ArrayList<ApiGetGoodDetail.ImageInfo> images = back.getParcelableArrayList("images");
        assertEquals("a", images.get(0).url);
        assertEquals(2, images.size());
    }
}
