/*
 * Resets a password from a phone number, a new password and a verification code, and parses the
 * returned data object into a UserInfo.
 */
package com.calravia.net;

import ashy.earl.data.BaseModel;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;
import com.calravia.data.UserInfo;

import org.json.JSONObject;

/**
 * Api to find password.
 */
public class ApiFindPassword extends ApiWhx<UserInfo> {
    private final String mPhone;
    private final String mPass;
    private final String mCheckcode;

    public ApiFindPassword(String phone, String pass, String checkcode) {
        super("ApiFindPassword");
        this.mPhone = phone;
        this.mPass = pass;
        this.mCheckcode = checkcode;
    }

    @Override
    protected UserInfo parseResult(JSONObject result) throws Throwable {
        // A missing data object throws, which fails the whole call.
        return BaseModel.parseFromApi(result.getJSONObject("data"), UserInfo.class);
    }

    @Override
    public Request buildRequest() {
        JsonObject object = new JsonObject();
        object.addProperty("username", mPhone);
        object.addProperty("password", mPass);
        // The same password fills both password and pwdconfirm, so the server's confirmation field
        // always matches.
        object.addProperty("pwdconfirm", mPass);
        object.addProperty("code", mCheckcode);
        object.addProperty("type", "doForgetPasswordReq");
        return buildWhxGetRequest(object.toString());
    }
}
