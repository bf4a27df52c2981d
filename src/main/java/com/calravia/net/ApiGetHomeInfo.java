/*
 * Loads the home page with a request that carries only an operation type. The reply's data holds a
 * category list plus four goods arrays. parseResult builds a HomeInfo from them, using BaseModel
 * for the categories and parseGoodInfos for each goods array. A second parseGoodInfos overload
 * reads goods from a JSON object keyed by id instead of from an array.
 */
package com.calravia.net;

import ashy.earl.data.BaseModel;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;
import com.calravia.data.GoodCategory;
import com.calravia.data.GoodInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Api to get home page info.
 */
public class ApiGetHomeInfo extends ApiWhx {
    /**
     * Plain holder, not a BaseModel; a goods list is null when its array was empty.
     */
    public static class HomeInfo {
        public List<GoodCategory> categories;
        public List<GoodInfo> headerImages;
        public List<GoodInfo> hotMallGoods;
        public List<GoodInfo> hotMerchantGoods;
        public List<GoodInfo> merchantGoods;
    }

    public ApiGetHomeInfo() {
        super("ApiGetHomeInfo");
    }

    /**
     * Returns Object because the class extends raw ApiWhx, and the value is a HomeInfo. Each
     * getJSONArray throws if its key is missing, failing the whole parse.
     */
    @Override
    protected Object parseResult(JSONObject result) throws Throwable {
        JSONObject data = result.getJSONObject("data");
        HomeInfo homeInfo = new HomeInfo();
        homeInfo.headerImages = parseGoodInfos(data.getJSONArray("imageList"));
        homeInfo.categories = BaseModel.parseListFromApi(data.getJSONArray("goodsCategoryList"), GoodCategory.class);
        homeInfo.hotMerchantGoods = parseGoodInfos(data.getJSONArray("hotMerchantGoodsList"));
        homeInfo.merchantGoods = parseGoodInfos(data.getJSONArray("merchantGoodsList"));
        homeInfo.hotMallGoods =  parseGoodInfos(data.getJSONArray("hotMallGoodsList"));
        return homeInfo;
    }

    @Override
    public Request buildRequest() {
        JsonObject object = new JsonObject();
        object.addProperty("type", "getIndexInfoReq");
        return buildWhxGetRequest(object.toString());
    }

    /**
     * Null or empty input gives null, not an empty list. Each element is parsed and price-fixed,
     * and an element that is not a JSON object is skipped, so [obj, 5, obj] yields two items.
     */
    public List<GoodInfo> parseGoodInfos(JSONArray array) {
        if (array == null || array.length() == 0) {
            return null;
        }
        final int size = array.length();
        List<GoodInfo> goodInfos = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            try {
                JSONObject goodJson = array.getJSONObject(i);
                GoodInfo info = new GoodInfo();
                info.parseFromApi(goodJson);
                PriceHelper.fixPriceInfo(info);
                goodInfos.add(info);
            } catch (JSONException e) {
                //Ignore this invalid info.
            }
        }
        return goodInfos;
    }

    /**
     * Each key is the goods id: {"12": {...}} yields one GoodInfo with id 12, overriding any id
     * parsed from the body. A non-numeric key or a non-object value is skipped. Unlike the array
     * form, these goods are not passed to PriceHelper.
     */
    public List<GoodInfo> parseGoodInfos(JSONObject goodsList) {
        if (goodsList == null || goodsList.length() == 0) {
            return null;
        }
        Iterator<String> keys = goodsList.keys();
        List<GoodInfo> goodInfos = new ArrayList<>(goodsList.length());
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                JSONObject goodJson = goodsList.getJSONObject(key);
                GoodInfo info = new GoodInfo();
                info.parseFromApi(goodJson);
                info.id = Long.valueOf(key);
                goodInfos.add(info);
            } catch (JSONException | NumberFormatException e) {
                //Ignore this invalid goods.
            }
        }
        return goodInfos;
    }
}
