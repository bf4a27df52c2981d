/*
 * Base class for API calls to a single form-POST endpoint. Subclasses build requests with
 * buildWhxGetRequest and implement parseResult(JSONObject). The final parseResult(Response) reads
 * the body, checks the JSON result code and turns every failure into an ErrorInfo whose type says
 * where it failed.
 */
package com.calravia.net;

import android.util.Base64;
import android.util.Log;

import ashy.earl.api.ApiBase;
import ashy.earl.util.Util;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiWhx<T> extends ApiBase<T> {
    /**
     * Can be overridden with the JVM system property whx.baseUrl, which is read once when the
     * class loads.
     */
    public static final String BASE_URL = System.getProperty("whx.baseUrl", "http://www.shop.example/index.php?m=hjf&c=app");
    public static final String SIGN_ID = "YOUR_SIGN_ID";
    public static final String SIGN_KEY = "YOUR_SIGN_KEY";
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8");
    /**
     * buildWhxGetRequest always posts to this one URL, so only the form body differs between
     * calls.
     */
    public static final HttpUrl BASE_HTTP_URL = HttpUrl.parse(BASE_URL);

    public ApiWhx(String api) {
        super(api);
    }

    /**
     * Despite its name, this builds a POST whose form body carries data, sign, signId and origin.
     * getBytes() encodes jsonString with the platform default charset.
     */
    protected Request buildWhxGetRequest(String jsonString) {
        // The payload is Base64 encoded JSON, signed with md5(data + "+" + key)
        String data = Base64.encodeToString(jsonString.getBytes(), Base64.NO_WRAP);
        String sign = Util.md5(data + '+' + SIGN_KEY);
        String form = String.format(Locale.CHINA, "&data=%s&sign=%s&signId=%s&origin=android", data, sign, SIGN_ID);
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE, form);
        return new Request.Builder().url(BASE_HTTP_URL).post(requestBody).build();
    }

    protected abstract T parseResult(JSONObject jsonObject) throws Throwable;

    /**
     * Reads the body once and accepts it only when result is 10000. Any other code becomes an
     * api-type ErrorInfo carrying the server's message, while a missing key or a non-JSON body
     * becomes a parse-type one.
     */
    @Override
    public final T parseResult(Response response) throws ErrorInfo {
        String body;
        try {
            body = response.body().string();
            Log.d("Tag", body);
        } catch (IOException e) {
            throw new ErrorInfo(response.request(), response, ErrorInfo.ErrorType.parseBody, e);
        }

        try {
            JSONObject jsonObject = new JSONObject(body);
            int result = jsonObject.getInt("result");
            if (result != 10000) {
                String message = jsonObject.getString("message");
                throw new ErrorInfo(response.request(), response, ErrorInfo.ErrorType.api, new RuntimeException(message));
            } else {
                return parseResult(jsonObject);
            }
        } catch (JSONException e) {
            throw new ErrorInfo(response.request(), response, ErrorInfo.ErrorType.parse, e);
        } catch (ErrorInfo e) {
            throw e;
        } catch (Throwable e) {
            throw new ErrorInfo(response.request(), response, ErrorInfo.ErrorType.parse, e);
        }
    }
}
