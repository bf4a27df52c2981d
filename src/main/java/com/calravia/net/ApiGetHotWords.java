/*
 * Fetches popular search keywords: the request carries only the operation type, and
 * data.keywordsList in the reply becomes a list of Hotword models.
 */
package com.calravia.net;

import ashy.earl.data.BaseModel;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;
import com.calravia.data.Hotword;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取热门搜索关键词列表
 */
public class ApiGetHotWords extends ApiWhx<List<Hotword>> {

    public ApiGetHotWords() {
        super("ApiGetHotWords");
    }

    @Override
    protected List<Hotword> parseResult(JSONObject result) throws Throwable {
        // A missing data or keywordsList key throws, failing the call instead of giving an empty
        // list.
        JSONArray keywordList = result.getJSONObject("data").getJSONArray("keywordsList");
        return BaseModel.parseListFromApi(keywordList, Hotword.class);
    }

    @Override
    public Request buildRequest() {
        JsonObject object = new JsonObject();
        object.addProperty("type", "getKeywordSearchInfoReq");
        return buildWhxGetRequest(object.toString());
    }
}
