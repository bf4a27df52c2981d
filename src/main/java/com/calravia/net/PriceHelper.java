/*
 * Passes the price and marketPrice fields of goods, search results and good details through
 * fixRealPrice, skipping null containers and null list entries. fixRealPrice returns its argument
 * unchanged, so the stored values stay as they are.
 */
package com.calravia.net;

import com.calravia.data.GoodInfo;
import com.calravia.data.SearchGoodInfo;

public class PriceHelper {
    public static float fixRealPrice(float price) {
        return price;
    }

    public static void fixPriceInfo(GoodInfo goodInfo) {
        if (goodInfo == null)
            return;
        // Goods with a non-zero points value are left untouched; only goods without points have
        // their prices passed through fixRealPrice.
        if (goodInfo.points != 0)
            return;
        goodInfo.price = fixRealPrice(goodInfo.price);
        goodInfo.marketPrice = fixRealPrice(goodInfo.marketPrice);
    }

    public static void fixPriceInfo(ApiSearchGoods.SearchResult result) {
        if (result == null)
            return;
        if (result.goodInfos == null)
            return;
        for (SearchGoodInfo info : result.goodInfos) {
            if (info == null)
                continue;
            info.marketPrice = fixRealPrice(info.marketPrice);
            info.price = fixRealPrice(info.price);
        }
    }

    /**
     * The main good and each guessOtherGoods entry are handled independently, so a null goodInfo
     * still lets the other goods be processed.
     */
    public static void fixPriceInfo(ApiGetGoodDetail.GoodDetail detail) {
        if (detail == null)
            return;
        if (detail.goodInfo != null) {
            detail.goodInfo.price = fixRealPrice(detail.goodInfo.price);
            detail.goodInfo.marketPrice = fixRealPrice(detail.goodInfo.marketPrice);
        }
        if (detail.guessOtherGoods != null) {
            for (ApiGetGoodDetail.OtherGood good : detail.guessOtherGoods) {
                if (good == null)
                    continue;
                good.price = fixRealPrice(good.price);
                good.marketPrice = fixRealPrice(good.marketPrice);
            }
        }
    }

}
