/*
 * Saves the editable profile fields of a UserInfo (nickname, QQ, email, sex, mobile) for its
 * userId with type "doSaveMemberInfoReq". parseResult ignores the response and returns an empty
 * string.
 */
package com.calravia.net;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;
import com.calravia.data.UserInfo;

import org.json.JSONObject;

public class ApiSaveUserInfo extends ApiWhx<String> {
    private final UserInfo mUserInfo;

    public ApiSaveUserInfo(UserInfo userInfo) {
        super("ApiSaveUserInfo");
        mUserInfo = userInfo;
    }

    @Override
    protected String parseResult(JSONObject result) throws Throwable {
        return "";
    }

    @Override
    public Request buildRequest(){
        JsonObject object=new JsonObject();
        object.addProperty("type", "doSaveMemberInfoReq");
        object.addProperty("nickname", mUserInfo.nikeName);
        object.addProperty("userid", mUserInfo.userId);
        object.addProperty("qq", mUserInfo.qq);
        object.addProperty("email", mUserInfo.email);
        // Sex is written as 1 for male and 2 otherwise, matching feedUserInfo, which reads only 1
        // as male.
        object.addProperty("sex", mUserInfo.male ? 1 : 2);
        object.addProperty("mobile", mUserInfo.mobile);
        return buildWhxGetRequest(object.toString());
    }
}
