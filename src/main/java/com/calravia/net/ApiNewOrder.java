/*
 * Places a points-mall order. buildRequest copies the item, quantity, delivery address, colour and
 * remark from OrderInfo into a JSON object with type "doOrderReq". It escapes characters from
 * 0x100 up with gbEncoding before sending. parseResult reports true for any response that reaches
 * it.
 */
package com.calravia.net;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;
import com.calravia.data.OrderInfo;

import org.json.JSONObject;

/**
 * 下单
 */
public class ApiNewOrder extends ApiWhx<Boolean> {
    private final OrderInfo mOrderInfo;
    private final long mUserId;

    public ApiNewOrder(OrderInfo orderInfo, long userId) {
        super("ApiNewOrder");
        mOrderInfo = orderInfo;
        mUserId = userId;
    }

    @Override
    public Request buildRequest() {
        JsonObject object=new JsonObject();
        object.addProperty("userid",mUserId);
        object.addProperty("id",mOrderInfo.pointGoodId);
        object.addProperty("quantity",mOrderInfo.count);
        object.addProperty("receiver",mOrderInfo.contactor);
        object.addProperty("province",mOrderInfo.sheng);
        object.addProperty("city",mOrderInfo.city);
        object.addProperty("county",mOrderInfo.area);
        object.addProperty("address",mOrderInfo.detailAddress);
        object.addProperty("mobile",mOrderInfo.phone);
        // mOrderInfo.colorInfo must be non-null, since its id is read unconditionally.
        object.addProperty("color_id",mOrderInfo.colorInfo.id);
        object.addProperty("postal_code",mOrderInfo.postcode);
        object.addProperty("remark",mOrderInfo.common);
        object.addProperty("type","doOrderReq");
        String jsonStr = object.toString();
        // Escaping runs on the finished JSON text; quotes, braces and other characters below 0x100
        // pass through unchanged.
        jsonStr = gbEncoding(jsonStr);
        return buildWhxGetRequest(jsonStr);
    }

    /**
     * Walks the string char by char. A char whose hex form has at most two digits is kept as is;
     * any other char becomes a backslash, the letter u and four hex digits, zero-padded when
     * needed. Example: "A" (hex 41) stays "A", 0x4E2D becomes backslash-u4e2d, and 0x1A0 (hex
     * "1a0") becomes backslash-u01a0.
     */
    public static String gbEncoding(String gbString) {
        char[] chars = gbString.toCharArray();
        String escaped = "";
        for (int index = 0; index < chars.length; index++) {
            String hex = Integer.toHexString(chars[index]);
            if (hex.length() <= 2) {
                escaped = escaped + chars[index];
            } else {
                escaped = escaped + "\\u" + (hex.length() == 3 ? "0" : "") + hex;
            }
        }

        return escaped;
    }

    /**
     * The body is not read, so any response that gets here yields true.
     */
    @Override
    protected Boolean parseResult(JSONObject result) throws Throwable {
        return true;
    }
}
