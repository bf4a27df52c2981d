/*
 * Logs a user in and returns a filled UserInfo. buildRequest sends the user name with either a
 * password or a check code. parseResult reads the login response into UserInfo, then synchronously
 * runs the nested ApiGetUserInfo for the returned user id on the client from
 * ApiManager.obtainInnerClient. It copies that profile into the same UserInfo through
 * InnerInfo.feedUserInfo, so one login issues two requests, and the second needs the userId parsed
 * from the first.
 */
package com.calravia.net;

import android.text.TextUtils;

import ashy.earl.api.ApiManager;
import ashy.earl.data.BaseModel;

import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.calravia.data.UserInfo;

import org.json.JSONObject;

/**
 * 登录之后调用ApiGetUserInfo获取用户信息
 */
public class ApiLogin extends ApiWhx<UserInfo> {
    private final String mUserName;
    private final String mPassword;
    /**
     * -1 marks a password login, but buildRequest picks between password and code by testing
     * mPassword, not this value.
     */
    private final int mCheckCode;

    public ApiLogin(String userName, String password) {
        super("ApiLogin");
        mUserName = userName;
        mPassword = password;
        mCheckCode = -1;
    }

    /**
     * Check-code login: the password is set to null so that buildRequest sends "code" instead of
     * "password".
     */
    public ApiLogin(String userName, int checkCode){
        super("ApiLogin");
        mUserName = userName;
        mPassword = null;
        mCheckCode = checkCode;
    }

    @Override
    protected UserInfo parseResult(JSONObject result) throws Throwable {
        UserInfo info=new UserInfo();
        JSONObject data=result.getJSONObject("data");
        // Fills info.userId, which the follow-up request below needs; the profile fields are
        // filled afterwards.
        info.parseFromApi(data);
        ApiGetUserInfo getUserInfo=new ApiGetUserInfo(info.userId);
        OkHttpClient innerClient= ApiManager.getInstance().obtainInnerClient();
        // Runs inside parseResult, so the login result is returned only after the second response
        // is parsed, and a failure there propagates out of this parse.
        InnerInfo innerInfo=getUserInfo.exportRun(innerClient);
        innerInfo.feedUserInfo(info);
        return info;
    }

    @Override
    public Request buildRequest() {
        JsonObject object=new JsonObject();
        object.addProperty("type", "doLoginReq");
        object.addProperty("username", mUserName);
        // With the first constructor, a null password also falls into the else branch and sends
        // code -1.
        if (mPassword != null){
            object.addProperty("password",mPassword);
        }else {
            object.addProperty("code", mCheckCode);
        }
        return buildWhxGetRequest(object.toString());
    }

    public static class InnerInfo extends BaseModel{
        @ModelField
        public String email;
        @ModelField(apiField = "nickname")
        public String nikeName;
        @ModelField
        public String qq;
        @ModelField
        public String mobile;
        @ModelField
        public int sex;
        @ModelField(apiField = "userid")
        public long userId;
        @ModelField(apiField = "avatar")
        public Icon icon;
        @ModelField(apiField = "username")
        public String userName;

        public void feedUserInfo(UserInfo info){
            info.nikeName = nikeName;
            info.email = email;
            info.mobile = mobile;
            // Only 1 counts as male; 0, 2 or any other value sets male to false, and
            // ApiSaveUserInfo writes back 1 or 2.
            info.male = (sex == 1);
            info.qq = qq;
            // Picks the largest non-empty avatar URL, trying 180, then 90, 45 and 30. If icon is
            // null or all four are empty, info.icon keeps its previous value.
            if (icon != null) {
                if (!TextUtils.isEmpty(icon.icon180)) {
                    info.icon = icon.icon180;
                } else if (!TextUtils.isEmpty(icon.icon90)){
                    info.icon = icon.icon90;
                }else  if (!TextUtils.isEmpty(icon.icon45)){
                    info.icon = icon.icon45;
                }else if (!TextUtils.isEmpty(icon.icon30)){
                    info.icon = icon.icon30;
                }
            }
        }
    }

    /**
     * Avatar URLs keyed by size under the numeric JSON keys "30", "45", "90" and "180".
     */
    public static class Icon extends BaseModel{
        @ModelField(apiField = "30")
        public String icon30;
        @ModelField(apiField = "45")
        public String icon45;
        @ModelField(apiField = "90")
        public String icon90;
        @ModelField(apiField = "180")
        public String icon180;
    }

    /**
     * Fetches a user's profile by id; ApiSaveUserIcon also uses it to read back the new avatar.
     */
    public static class ApiGetUserInfo extends ApiWhx<InnerInfo>{
        private final long mUserId;

        public ApiGetUserInfo(long userId){
            super("ApiGetUserInfo");
            mUserId = userId;
        }

        @Override
        protected InnerInfo parseResult(JSONObject result) throws Throwable {
            InnerInfo info=new InnerInfo();
            JSONObject data=result.getJSONObject("data");
            info.parseFromApi(data);
            return info;
        }

        @Override
        public Request buildRequest(){
            JsonObject object=new JsonObject();
            object.addProperty("type", "getUserInfoReq");
            object.addProperty("userid", mUserId);
            return buildWhxGetRequest(object.toString());
        }
    }
}
