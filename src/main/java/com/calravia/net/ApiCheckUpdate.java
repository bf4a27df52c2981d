/*
 * Requests the app version info from the API and turns the reply's data object into an UpdateInfo.
 */
package com.calravia.net;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;
import com.calravia.data.UpdateInfo;

import org.json.JSONObject;

/**
 * Api to check update.
 */
public class ApiCheckUpdate extends ApiWhx<UpdateInfo> {

    public ApiCheckUpdate() {
        super("ApiCheckUpdate");
    }

    @Override
    public Request buildRequest() {
        JsonObject object = new JsonObject();
        // The type property alone selects the server operation; the JSON text is handed to
        // buildWhxGetRequest.
        object.addProperty("type", "getAppVersionReq");
        return buildWhxGetRequest(object.toString());
    }

    @Override
    protected UpdateInfo parseResult(JSONObject result) throws Throwable {
        UpdateInfo ui = new UpdateInfo();
        // Throws if data is absent, which fails the parse.
        JSONObject data = result.getJSONObject("data");
        ui.parseFromApi(data);
        return ui;
    }
}
