/*
 * Asks the server to send a check code for a phone number, passed as "username" with type
 * "doSendSecurityCodeReq". parseResult returns the whole response object as text rather than a
 * field from "data".
 */
package com.calravia.net;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;

import org.json.JSONObject;

/**
 * 获取验证码
 */
public class ApiObtainCheckcode extends ApiWhx<String> {
    private final String mPhone;

    public ApiObtainCheckcode(String phone) {
        super("ApiObtainCheckcode");
        mPhone = phone;
    }

    @Override
    protected String parseResult(JSONObject result) throws Throwable {
        return result.toString();
    }

    @Override
    public Request buildRequest() {
        JsonObject object=new JsonObject();
        object.addProperty("username", mPhone);
        object.addProperty("type", "doSendSecurityCodeReq");
        return buildWhxGetRequest(object.toString());
    }
}
