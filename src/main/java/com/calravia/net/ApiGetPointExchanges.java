/*
 * Fetches one page of a user's points exchange orders. The constructor fixes the page, page size,
 * user id and a handled-state flag, and buildRequest sends them with the operation type.
 * parseResult maps the reply's data object onto Result.
 */
package com.calravia.net;

import ashy.earl.data.BaseModel;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;
import com.calravia.data.ExchangeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * 获取积分兑换列表
 *
 */
public class ApiGetPointExchanges extends ApiWhx<ApiGetPointExchanges.Result> {

    /**
     * One page of the reply: orderList becomes exchangeInfos, and page and pagesize are read
     * alongside it.
     */
    public static class Result extends BaseModel {
        @ModelField(apiField = "orderList") public List<ExchangeInfo> exchangeInfos;
        @ModelField public int page;
        @ModelField(apiField = "pagesize") public int pageSize;
    }

    private final int mPage;
    private final int mPageSize;
    private final long mUserId;
    private final boolean mStateHandled;
    public ApiGetPointExchanges(int page, int pageSize, long userId, boolean stateHandled) {
        super("ApiGetPointExchanges");
        this.mPage = page;
        this.mPageSize = pageSize;
        this.mUserId = userId;
        this.mStateHandled = stateHandled;
    }

    @Override
    protected Result parseResult(JSONObject result) throws Throwable {
        JSONObject data = result.getJSONObject("data");
        return BaseModel.parseFromApi(data, Result.class);
    }

    /**
     * Replaces exchangeInfos with five generated entries whose count runs 0 to 9 and whose points
     * run 0 to 9999, using a Random seeded from the clock; a null result is left alone.
     */
    @SuppressWarnings("unused")
    private void mockResult(Result result) {
        if (result != null) {
            result.exchangeInfos = new ArrayList<>();
            Random r = new Random(System.currentTimeMillis());
            for (int i = 0; i < 5; ++i) {
                ExchangeInfo exchangeInfo = new ExchangeInfo();
                exchangeInfo.color = "黑色" + i;
                exchangeInfo.count = r.nextInt(10);
                exchangeInfo.points = r.nextInt(10000);
                exchangeInfo.title = "测试数据" + i;
                result.exchangeInfos.add(exchangeInfo);
            }
        }
    }

    @Override
    public Request buildRequest() {
        JsonObject object = new JsonObject();
        object.addProperty("page", mPage);
        object.addProperty("pagesize", mPageSize);
        // The handled flag goes as a letter: true is sent as Y and false as N.
        object.addProperty("status", mStateHandled ? "Y" : "N");
        // userid is sent as a number, taken from the long given to the constructor.
        object.addProperty("userid", mUserId);
        object.addProperty("type", "getOrderListReq");
        return buildWhxGetRequest(object.toString());
    }
}
