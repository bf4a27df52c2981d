/*
 * Requests one page of a user's points history. The constructor fixes the user, page, page size
 * and date range, buildRequest writes them with the type "getPointsListReq", and parseResult maps
 * the response's "data" onto PointRecordResult.
 */
package com.calravia.net;

import ashy.earl.data.BaseModel;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;
import com.calravia.data.PointRecord;

import java.util.List;

import org.json.JSONObject;

/**
 * 获取积分记录列表
 */
public class ApiGetPontsRecords extends ApiWhx<ApiGetPontsRecords.PointRecordResult>{
    private final int mPage;
    private final long mUserId;
    private final int mPageSize;
    /**
     * Date bounds are passed through as the given strings; nothing here formats or checks them.
     */
    private final String mStartDate;
    private final String mEndDate;

    public ApiGetPontsRecords(long userId, int page, int pageSize, String startDate, String endDate) {
        super("ApiGetPontsRecords");
        mUserId = userId;
        mPage = page;
        mPageSize = pageSize;
        mStartDate = startDate;
        mEndDate = endDate;
    }

    @Override
    protected PointRecordResult parseResult(JSONObject result) throws Throwable {
        JSONObject data = result.getJSONObject("data");
        return BaseModel.parseFromApi(data, PointRecordResult.class);
    }

    @Override
    public Request buildRequest() {
        JsonObject object=new JsonObject();
        object.addProperty("type", "getPointsListReq");
        object.addProperty("userid", mUserId);
        object.addProperty("page", mPage);
        // The key is lowercase "pagesize", the same key read back into PointRecordResult.pageSize.
        object.addProperty("pagesize", mPageSize);
        object.addProperty("startDate", mStartDate);
        object.addProperty("endDate", mEndDate);
        return buildWhxGetRequest(object.toString());
    }

    /**
     * Returns the paging values alongside the records and the total, read from "page", "pagesize",
     * "pointsList" and "pointsTotal".
     */
    public static class PointRecordResult extends BaseModel{
        @ModelField
        public int page;
        @ModelField(apiField = "pagesize")
        public int pageSize;
        @ModelField(apiField = "pointsList")
        public List<PointRecord> records;
        @ModelField
        public int pointsTotal;
    }
}
