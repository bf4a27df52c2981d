/*
 * Searches merchant goods one page at a time. The constructor copies a FragmentRule.Rule into a
 * private instance, and buildRequest turns each set filter into a request field with type
 * "getMerchantGoodsListReq". parseResult maps the response's "data" onto SearchResult and passes
 * it through PriceHelper.fixPriceInfo before returning it.
 */
package com.calravia.net;

import android.text.TextUtils;

import ashy.earl.data.BaseModel;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;
import com.calravia.data.SearchGoodInfo;
import com.calravia.ui.FragmentRule;

import java.util.List;

import org.json.JSONObject;

public class ApiSearchGoods extends ApiWhx<ApiSearchGoods.SearchResult> {
    /**
     * A separate instance from the caller's rule, filled through copyOf in the constructor.
     */
    private FragmentRule.Rule mRule = new FragmentRule.Rule();
    private int mPage;

    public ApiSearchGoods(FragmentRule.Rule rule, int page) {
        super("ApiSearchGoods");
        mRule.copyOf(rule);
        mPage = page;
    }

    @Override
    protected SearchResult parseResult(JSONObject result) throws Throwable {
        JSONObject data = result.getJSONObject("data");
        SearchResult rst = BaseModel.parseFromApi(data, SearchResult.class);
        PriceHelper.fixPriceInfo(rst);
        return rst;
    }

    @Override
    public Request buildRequest() {
        JsonObject object =new JsonObject();
        object.addProperty("type", "getMerchantGoodsListReq");
        object.addProperty("page", mPage);
        // -1 means no filter for category, subcategory, area and both price bounds, and such
        // fields are left out of the request.
        if (mRule.categoryId != -1){
            object.addProperty("bid", mRule.categoryId);
        }
        if (mRule.subCategoryId != -1){
            object.addProperty("sid", mRule.subCategoryId);
        }
        // The city id has no -1 check and is sent on every request.
        object.addProperty("cityid", mRule.cityId);
        if (mRule.areaId != -1){
            object.addProperty("areaid", mRule.areaId);
        }
        if (mRule.order != null) {
            // Each sort choice becomes an "order" field plus a "by" direction; for example,
            // priceHigh sends order=price and by=desc. Any other value, or null, sends neither
            // field.
            switch (mRule.order) {
                case discountLow:
                    object.addProperty("order", "discount");
                    object.addProperty("by", "asc");
                    break;
                case priceHigh:
                    object.addProperty("order", "price");
                    object.addProperty("by", "desc");
                    break;
                case priceLow:
                    object.addProperty("order", "price");
                    object.addProperty("by", "asc");
                    break;
            }
        }
        if (mRule.priceMin != -1){
            object.addProperty("min", mRule.priceMin);
        }
        if (mRule.priceMax != -1){
            object.addProperty("max", mRule.priceMax);
        }
        // A null or empty keyword sends no "title".
        if (!TextUtils.isEmpty(mRule.keyword)){
            object.addProperty("title", mRule.keyword);
        }
        return buildWhxGetRequest(object.toString());
    }

    public static class SearchResult extends BaseModel{
        @ModelField(apiField = "goodsList")
        public List<SearchGoodInfo> goodInfos;
        @ModelField
        public int page;
        @ModelField(apiField = "pagesize")
        public int pageSize;
    }
}
