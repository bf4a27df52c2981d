/*
 * Uploads a user's avatar and returns its new URL. buildRequest decodes the image file, scales it
 * to 180 by 180 and encodes it as Base64 JPEG in "imagesdata". It sends this with type
 * "doSaveMemberAvatarReq". parseResult then runs ApiLogin.ApiGetUserInfo synchronously for the
 * same user and returns the 180-size avatar URL from that profile.
 */
package com.calravia.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import ashy.earl.api.ApiManager;

import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * 上传用户头像
 */
public class ApiSaveUserIcon extends ApiWhx<String>{
    private long mUserId;
    private String mIconPath;

    public ApiSaveUserIcon(long userid, String iconPath) {
        super("ApiSaveUserIcon");
        this.mUserId = userid;
        this.mIconPath = iconPath;
    }

    @Override
    protected String parseResult(JSONObject result) throws Throwable {
        ApiLogin.ApiGetUserInfo getUserInfo=new ApiLogin.ApiGetUserInfo(mUserId);
        OkHttpClient innerClient= ApiManager.getInstance().obtainInnerClient();
        ApiLogin.InnerInfo innerInfo=getUserInfo.exportRun(innerClient);

        // icon is read unconditionally, so the profile response must include an avatar object.
        return innerInfo.icon.icon180;
    }

    @Override
    public Request buildRequest(){
        JsonObject object = new JsonObject();
        object.addProperty("type", "doSaveMemberAvatarReq");
        object.addProperty("userid", mUserId);
        Bitmap bitmap = BitmapFactory.decodeFile(mIconPath);
        object.addProperty("imagesdata",bitmapToBase64(bitmap,180));
        return buildWhxGetRequest(object.toString());
    }

    // 指定Bitmap大小
    private String bitmapToBase64(Bitmap bitmap,int size) {
        // Width and height are both set to size, so a non-square image is stretched, not cropped;
        // filter false selects unfiltered scaling.
        Bitmap scaled= Bitmap.createScaledBitmap(bitmap, size, size, false);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 95, baos);
        // NO_WRAP keeps the Base64 text on one line, so it sits in the JSON string without line
        // breaks.
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }
}
