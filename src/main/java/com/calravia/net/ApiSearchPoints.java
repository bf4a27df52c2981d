/*
 * Searches the points mall one page at a time. The constructor copies a
 * FragmentPointRule.PointRule into a private instance, and buildRequest writes the set filters
 * with type "getMallGoodsListReq". parseResult maps the response's "data" onto SearchResult
 * without further processing. Unlike ApiSearchGoods, this request sends no city or area.
 */
package com.calravia.net;

import android.text.TextUtils;

import ashy.earl.data.BaseModel;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;
import com.calravia.data.SearchPointInfo;
import com.calravia.ui.FragmentPointRule;

import java.util.List;

import org.json.JSONObject;

/**
 * 积分商城
 */
public class ApiSearchPoints extends ApiWhx<ApiSearchPoints.SearchResult> {
    private FragmentPointRule.PointRule mRule = new FragmentPointRule.PointRule();
    private int mPage;

    public ApiSearchPoints(FragmentPointRule.PointRule rule, int page) {
        super("ApiSearchPoints");
        mRule.copyOf(rule);
        mPage = page;
    }

    @Override
    protected SearchResult parseResult(JSONObject result) throws Throwable {
        JSONObject data = result.getJSONObject("data");
        return BaseModel.parseFromApi(data, SearchResult.class);
    }

    @Override
    public Request buildRequest() {
        JsonObject object =new JsonObject();
        object.addProperty("type", "getMallGoodsListReq");
        object.addProperty("page", mPage);
        // -1 marks an unset category, subcategory or price bound, and such fields are omitted from
        // the request.
        if (mRule.categoryId != -1){
            object.addProperty("bid", mRule.categoryId);
        }
        if (mRule.subCategoryId != -1){
            object.addProperty("sid", mRule.subCategoryId);
        }
        if (mRule.order != null) {
            // Points and price sorts map to "order" of points or price with "by" asc or desc; for
            // example, pointLow sends order=points and by=asc. Any other value, or null, adds no
            // sort fields.
            switch (mRule.order) {
                case pointHigh:
                    object.addProperty("order", "points");
                    object.addProperty("by", "desc");
                    break;
                case pointLow:
                    object.addProperty("order", "points");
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
        // The keyword goes out as "title" only when it is non-empty.
        if (!TextUtils.isEmpty(mRule.keyword)){
            object.addProperty("title", mRule.keyword);
        }
        return buildWhxGetRequest(object.toString());
    }

    /**
     * Same shape as ApiSearchGoods.SearchResult but holds SearchPointInfo items.
     */
    public static class SearchResult extends BaseModel{
        @ModelField(apiField = "goodsList")
        public List<SearchPointInfo> goodInfos;
        @ModelField
        public int page;
        @ModelField(apiField = "pagesize")
        public int pageSize;
    }
}
