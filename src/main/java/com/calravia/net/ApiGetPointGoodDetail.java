/*
 * Fetches the full detail of one points-mall item by id. buildRequest packs the id and the request
 * type "getMallGoodsDetailReq" into a JSON string handed to buildWhxGetRequest. parseResult maps
 * the response's "data" object onto GoodDetail through BaseModel.parseFromApi. The nested model
 * classes mirror the response shape, and each ModelField apiField names the JSON key wherever it
 * differs from the Java field.
 */
package com.calravia.net;

import ashy.earl.data.BaseModel;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;

import java.util.List;

import org.json.JSONObject;

/**
 * 获取礼品商品详情信息
 */
public class ApiGetPointGoodDetail extends ApiWhx<ApiGetPointGoodDetail.GoodDetail>{
    /**
     * Item id sent as the "id" request field; it is fixed at construction, so every request this
     * instance builds asks for the same item.
     */
    private final long mId;

    public ApiGetPointGoodDetail(long id) {
        super("ApiGetPointGoodDetail");
        mId = id;
    }

    @Override
    protected GoodDetail parseResult(JSONObject result) throws Throwable {
        // getJSONObject throws when "data" is missing or not an object, so such a response fails
        // the parse instead of yielding an empty detail.
        JSONObject data = result.getJSONObject("data");
        return BaseModel.parseFromApi(data, GoodDetail.class);
    }

    @Override
    public Request buildRequest() {
        JsonObject object=new JsonObject();
        object.addProperty("id", mId);
        object.addProperty("type", "getMallGoodsDetailReq");
        return buildWhxGetRequest(object.toString());
    }

    public static class GoodDetail extends BaseModel{
        /**
         * The item sits under the "mallGoodsDetail" key inside "data", one level below GoodDetail
         * itself.
         */
        @ModelField(apiField = "mallGoodsDetail")
        public GoodInfo goodInfo;
    }

    public static class GoodInfo extends BaseModel{
        @ModelField
        public long id;
        @ModelField
        public String title;
        @ModelField
        public String param;
        @ModelField(apiField = "cat_b")
        public String bigCategory;
        @ModelField(apiField = "cat_s")
        public String smallCategory;
        @ModelField(apiField = "goods_no")
        public String no;
        /**
         * Read from "quantity"; ColorInfo.store reads the same key for the per-colour count.
         */
        @ModelField(apiField = "quantity")
        public int store;
        @ModelField
        public int points;
        @ModelField(apiField = "distribution_type")
        public int sendMethod;
        @ModelField(apiField = "market_price")
        public float marketPrice;//市场价值
        @ModelField(apiField = "imageList")
        public List<ImageInfo> images;
        @ModelField(apiField = "productImageList")
        public List<ImageInfo> productImages;
        @ModelField(apiField = "color")
        public List<ColorInfo> colorInfo;
    }

    public static class ImageInfo extends BaseModel{
        @ModelField(apiField = "image_url")
        public String url;
    }

    public static class ColorInfo extends BaseModel{
        @ModelField
        public long id;
        @ModelField
        public String color;
        @ModelField(apiField = "quantity")
        public int store;
    }
}
