/*
 * Changes a user's password. buildRequest sends the user id, the current password as "password"
 * and the new one as "newpassword" with type "doSavePasswordReq". parseResult ignores the response
 * body and always returns an empty string.
 */
package com.calravia.net;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;

import org.json.JSONObject;

public class ApiSavePass extends ApiWhx<String>{
    private long mUserId;
    private String mPass;
    private String mNewpass;

    public ApiSavePass(long userid, String pass, String newpass) {
        super("ApiSavePass");
        this.mUserId = userid;
        this.mPass = pass;
        this.mNewpass = newpass;
    }

    @Override
    protected String parseResult(JSONObject result) throws Throwable {
        return "";
    }

    @Override
    public Request buildRequest(){
        JsonObject object = new JsonObject();
        object.addProperty("type", "doSavePasswordReq");
        object.addProperty("password", mPass);
        object.addProperty("userid", mUserId);
        object.addProperty("newpassword", mNewpass);
        return buildWhxGetRequest(object.toString());
    }
}
