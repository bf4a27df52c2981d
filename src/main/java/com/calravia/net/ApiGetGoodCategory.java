/*
 * Fetches the goods categories for the current city: the request sends the stored current
 * location's cityId, and the reply's data.goodsCategoryList becomes RuleGoodCategory models.
 */
package com.calravia.net;

import ashy.earl.data.BaseModel;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;
import com.calravia.data.RuleGoodCategory;
import com.calravia.data.WhxStorage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取当前城市的商品分类列表
 *
 */
public class ApiGetGoodCategory extends ApiWhx<List<RuleGoodCategory>> {

    public ApiGetGoodCategory() {
        super("ApiGetGoodCategory");
    }

    @Override
    protected List<RuleGoodCategory> parseResult(JSONObject result)
            throws Throwable {
        JSONArray categoryList = result.getJSONObject("data").getJSONArray("goodsCategoryList");
        return BaseModel.parseListFromApi(categoryList, RuleGoodCategory.class);
    }

    @Override
    public Request buildRequest() {
        JsonObject object = new JsonObject();
        // Reads from WhxStorage when the request is built, so a current location must already be
        // stored; getCurrentLocation returns null when there is none.
        object.addProperty("cityid", WhxStorage.getInstance().getCurrentLocation().cityId);
        object.addProperty("type", "getMerchantGoodsInfoReq");
        return buildWhxGetRequest(object.toString());
    }
}
