/*
 * Registers an account from a phone number, check code and password, sent as "username", "code"
 * and "password" with type "doRegisterReq". parseResult returns the "userId" string from the
 * response's "data" object and throws if either is missing.
 */
package com.calravia.net;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;

import org.json.JSONObject;

/**
 * 注册
 */
public class ApiRegister extends ApiWhx<String>{
    private final String mPhone;
    private final String mCheckcode;
    private final String mPassword;

    public ApiRegister(String phone, String checkcode, String password) {
        super("ApiRegister");
        mPhone = phone;
        mCheckcode = checkcode;
        mPassword = password;
    }

    @Override
    protected String parseResult(JSONObject result) throws Throwable {
        JSONObject data = result.getJSONObject("data");
        return data.getString("userId");
    }

    @Override
    public Request buildRequest() {
        JsonObject object=new JsonObject();
        object.addProperty("type", "doRegisterReq");
        object.addProperty("username", mPhone);
        object.addProperty("password",mPassword);
        // The check code goes out as a string here, while ApiLogin sends it as an int.
        object.addProperty("code",mCheckcode);
        return buildWhxGetRequest(object.toString());
    }
}
