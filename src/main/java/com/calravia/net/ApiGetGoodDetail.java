/*
 * Fetches one goods item by id and parses the reply's data object into a GoodDetail tree. The
 * nested BaseModel classes mirror the reply: GoodDetail holds the goods section, the seller
 * section and two lists of other goods. Each ModelField apiField names the reply key a field is
 * read from. After parsing, PriceHelper.fixPriceInfo is applied to the whole detail before it is
 * returned.
 */
package com.calravia.net;

import ashy.earl.data.BaseModel;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;

import java.util.List;

import org.json.JSONObject;

/**
 * Api to get goods detail.
 */
public class ApiGetGoodDetail extends ApiWhx<ApiGetGoodDetail.GoodDetail> {
    /**
     * One entry of an image list, holding only its URL.
     */
    public static class ImageInfo extends BaseModel {
        @ModelField
        public String url;
    }

    /**
     * Main goods record under merchantGoodsDetail; apiField entries such as sub_title and
     * market_price map the snake_case reply keys onto these fields.
     */
    public static class GoodInfo extends BaseModel {
        @ModelField public long id;
        @ModelField public String title;
        @ModelField(apiField = "sub_title") public String subTitle;
        @ModelField(apiField = "deals_description") public String description;

        @ModelField(apiField = "cat_b") public String bigCategory;
        @ModelField(apiField = "cat_s") public String smallCategory;

        /**
         * price, marketPrice and discount are parsed as floats, and parseResult passes the whole
         * detail to PriceHelper.fixPriceInfo afterwards.
         */
        @ModelField public float price;
        @ModelField(apiField = "market_price") public float marketPrice;
        @ModelField(apiField = "discount_proportion") public float discount;

        @ModelField(apiField = "thumb") public String image;
        /**
         * images and productImages come from two separate arrays, imageList and productImageList,
         * both parsed as ImageInfo.
         */
        @ModelField(apiField = "imageList") public List<ImageInfo> images;

        @ModelField(apiField = "valid_start_time") public long startTime;
        @ModelField(apiField = "valid_end_time") public long stopTime;

        @ModelField(apiField = "buy_notes") public String note;
        @ModelField(apiField = "productImageList") public List<ImageInfo> productImages;
        @ModelField(apiField = "product_introduction") public String productDescription;

        @ModelField public int hits;

        @ModelField(apiField = "gift_points") public int giftPoints;
    }

    /**
     * Seller record under merchantDetail. Several fields rename their keys, for example manager to
     * sellerName, bmap to geo and mobile to phone.
     */
    public static class SellerInfo extends BaseModel {
        @ModelField
        public String address;

        @ModelField(apiField = "shop_name")
        public String shopName;

        @ModelField(apiField = "manager")
        public String sellerName;

        @ModelField
        public String qq;

        @ModelField(apiField = "office_phone")
        public String officePhone;

        @ModelField(apiField = "bmap")
        public String geo;

        @ModelField(apiField = "mp_code")
        public String qrCode;

        @ModelField(apiField = "avatar")
        public String icon;

        /**
         * city and area arrive as numeric ids and are read into longs.
         */
        @ModelField(apiField = "city")
        public long cityId;

        @ModelField
        public String weixin;

        @ModelField(apiField = "area")
        public long areaId;

        @ModelField(apiField = "business_hours")
        public String businessTime;

        @ModelField(apiField = "about_shop")
        public String about;

        @ModelField(apiField = "mobile")
        public String phone;
    }

    /**
     * Shortened goods record used by both lists in GoodDetail, with merchant_id kept as a String.
     */
    public static class OtherGood extends BaseModel {
        @ModelField
        public long id;
        @ModelField
        public String title;
        @ModelField(apiField = "sub_title")
        public String subTitle;
        @ModelField(apiField = "deals_description")
        public String description;

        @ModelField
        public float price;
        @ModelField(apiField = "market_price")
        public float marketPrice;

        @ModelField(apiField = "thumb")
        public String image;

        @ModelField
        public int hits;

        @ModelField(apiField = "merchant_id")
        public String sellerId;
    }

    /**
     * Root of the parsed data. otherGoods and guessOtherGoods share the OtherGood type but come
     * from merchantOtherProductList and merchantProductList.
     */
    public static class GoodDetail extends BaseModel {
        @ModelField(apiField = "merchantGoodsDetail")
        public GoodInfo goodInfo;

        @ModelField(apiField = "merchantDetail")
        public SellerInfo sellerInfo;

        @ModelField(apiField = "merchantOtherProductList")
        public List<OtherGood> otherGoods;

        @ModelField(apiField = "merchantProductList")
        public List<OtherGood> guessOtherGoods;
    }

    private final long mId;

    public ApiGetGoodDetail(long id) {
        super("ApiGetGoodDetail");
        this.mId = id;
    }

    @Override
    protected GoodDetail parseResult(JSONObject result) throws Throwable {
        // data must be present, or getJSONObject throws and the whole parse fails.
        JSONObject data = result.getJSONObject("data");
        GoodDetail goodDetail = BaseModel.parseFromApi(data, GoodDetail.class);
        PriceHelper.fixPriceInfo(goodDetail);
        return goodDetail;
    }

    @Override
    public Request buildRequest() {
        JsonObject object = new JsonObject();
        // The id passed to the constructor selects the item; type selects the server operation.
        object.addProperty("id", mId);
        object.addProperty("type", "getMerchantGoodsDetailReq");
        return buildWhxGetRequest(object.toString());
    }
}
