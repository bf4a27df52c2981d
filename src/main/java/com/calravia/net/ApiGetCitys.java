/*
 * Fetches the full city list and parses data.cityList into City models; the request carries only
 * the operation type.
 */
package com.calravia.net;

import ashy.earl.data.BaseModel;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;
import com.calravia.data.City;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取所有的城市列表
 */
public class ApiGetCitys extends ApiWhx<List<City>> {

    public ApiGetCitys() {
        super("ApiGetCitys");
    }

    @Override
    protected List<City> parseResult(JSONObject result) throws Throwable {
        // A missing data or cityList key throws a JSONException, failing the parse instead of
        // returning an empty list.
        JSONArray cityList = result.getJSONObject("data").getJSONArray("cityList");
        return BaseModel.parseListFromApi(cityList, City.class);
    }

    @Override
    public Request buildRequest() {
        JsonObject object = new JsonObject();
        object.addProperty("type", "getCityInfoReq");
        return buildWhxGetRequest(object.toString());
    }
}
