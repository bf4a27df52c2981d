/*
 * Loads the points-mall home page. buildRequest sends only the request type. parseResult splits
 * the response's "data" object into a header image list, parsed element by element, and a category
 * list, parsed with BaseModel.parseListFromApi. PointHomeInfo is a plain holder filled by hand,
 * not a BaseModel.
 */
package com.calravia.net;

import ashy.earl.data.BaseModel;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;
import com.calravia.data.GoodInfo;
import com.calravia.data.PointCategory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从服务器端获取积分商城首页信息
 */
public class ApiGetPointHomeInfo extends ApiWhx<ApiGetPointHomeInfo.PointHomeInfo>{

    public ApiGetPointHomeInfo(){
        super("ApiGetPointHomeInfo");
    }

    @Override
    protected PointHomeInfo parseResult(JSONObject result) throws Throwable {
        JSONObject data = result.getJSONObject("data");
        PointHomeInfo homeInfo = new PointHomeInfo();
        // Both arrays are required, since getJSONArray throws if "imageList" or "categoryList" is
        // missing.
        homeInfo.headerImages = parseGoodInfos(data.getJSONArray("imageList"));
        homeInfo.categories = BaseModel.parseListFromApi(data.getJSONArray("categoryList"), PointCategory.class);
        return homeInfo;
    }

    @Override
    public Request buildRequest() {
        JsonObject object=new JsonObject();
        object.addProperty("type", "getMallGoodsInfoReq");
        return buildWhxGetRequest(object.toString());
    }

    /**
     * Returns null, not an empty list, when the array is null or has no elements, so callers must
     * null-check headerImages. Entries whose getJSONObject throws JSONException are skipped, so
     * three entries with one bad entry yield a list of two.
     */
    public List<GoodInfo> parseGoodInfos(JSONArray array){
        List<GoodInfo> goodInfos = null;

        if (null != array && array.length() != 0){
            final int length = array.length();
            goodInfos = new ArrayList<GoodInfo>(length);

            for (int i=0; i<length; i++){
                try {
                    JSONObject goodJson = array.getJSONObject(i);
                    GoodInfo info = new GoodInfo();
                    info.parseFromApi(goodJson);
                    goodInfos.add(info);
                }catch (JSONException e){
                    continue;
                }
            }
        }

        return goodInfos;
    }

    public static class PointHomeInfo{
        public List<GoodInfo> headerImages;
        public List<PointCategory> categories;
    }
}
