/*
 * Shows the detail of one good, fetched by id through ApiGetGoodDetail each time the view is
 * created. onApiSucceed fills in the product fields, the seller fields, a list of other goods and
 * a list of guessed goods from the result, and keeps the result in mGoodDetail for the click
 * handlers. Tapping a listed good stacks another detail screen for that good's id. The phone
 * button calls the number stored in its tag. The location button opens MapActivity with the shop
 * name and coordinates. The image-detail button opens FragmentGoodDetailImages with the loaded
 * detail.
 */
package com.calravia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ashy.earl.api.ApiBase;
import ashy.earl.imageloader.NetworkImageView;
import ashy.earl.ui.BaseFragment;

import com.huijifen.android.R;
import com.calravia.net.ApiGetGoodDetail;
import com.calravia.util.UiUtils;
import com.calravia.util.Util;

public class FragmentGoodDetail extends BaseFragment implements View.OnClickListener {

    /**
     * Request type passed to cancelApi and requestApiMaybeOldData; it identifies this request
     * again in onApiSucceed.
     */
    private static final int API_GET_GOOD_DETAIL = 1;
    private static final String EXTRA_GOOD_ID = "goodId";

    private long mGoodId;

    /**
     * Last loaded result, null until the first success. The location and image-detail handlers
     * read it.
     */
    private ApiGetGoodDetail.GoodDetail mGoodDetail;

    public static FragmentGoodDetail newInstance(long goodId) {
        FragmentGoodDetail fragment = new FragmentGoodDetail();
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_GOOD_ID, goodId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id comes only from the arguments. The arguments persist across recreation, so it is
        // not saved separately.
        mGoodId = getArguments().getLong(EXTRA_GOOD_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_good_detail, container, false);
        content.findViewById(R.id.back).setOnClickListener(this);
        return content;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts once the view exists, because onApiSucceed looks up widgets through
        // getView(). A view made again after a back-stack return fetches again.
        loadData();
    }

    private void loadData() {
        // Drops any request of the same type that is still in flight, so only one detail request
        // is outstanding.
        cancelApi(API_GET_GOOD_DETAIL);
        requestApiMaybeOldData(new ApiGetGoodDetail(mGoodId), API_GET_GOOD_DETAIL);
    }

    @Override
    public void onApiSucceed(int type, ApiBase<?> api, Object result) {
        super.onApiSucceed(type, api, result);
        View content = getView();
        // Only one request type is issued here, so type is not checked before the cast.
        ApiGetGoodDetail.GoodDetail goodDetail = mGoodDetail = (ApiGetGoodDetail.GoodDetail) result;
        ApiGetGoodDetail.GoodInfo goodInfo = goodDetail.goodInfo;
        // Without goodInfo, the product widgets keep whatever the layout defines.
        if(goodInfo != null) {
            NetworkImageView image = (NetworkImageView) content.findViewById(R.id.image);
            image.setImageUri(goodInfo.image);
            TextView textView = (TextView) content.findViewById(R.id.name);
            textView.setText(goodInfo.title);
            textView = (TextView) content.findViewById(R.id.subTitle);
            textView.setText(goodInfo.subTitle);
            textView = (TextView) content.findViewById(R.id.price);
            // The price appears as a raw number, while the market price goes through a formatted
            // string resource.
            textView.setText(String.valueOf(goodInfo.price));
            textView = (TextView) content.findViewById(R.id.priceMarket);
            textView.setText(getString(R.string.search_price_yuan, goodInfo.marketPrice));
            Button button = (Button) content.findViewById(R.id.bay);
            button.setText(getString(R.string.gooddetail_zhe, goodInfo.discount));
            textView = (TextView) content.findViewById(R.id.giftPoints);
            textView.setText(getString(R.string.gooddetail_gift, goodInfo.giftPoints));
            textView = (TextView) content.findViewById(R.id.time);
            // times come in seconds, the format expects milliseconds
            textView.setText(getString(R.string.gooddetail_time_range,
                    (long) goodInfo.startTime * 1000, (long) goodInfo.stopTime * 1000));
            WebView webView = (WebView) content.findViewById(R.id.buyNote);
            // The note is an HTML fragment loaded as UTF-8 with no base URL.
            webView.loadDataWithBaseURL(null, goodInfo.note, "text/html", "UTF-8", null);
        }
        ApiGetGoodDetail.SellerInfo sellerInfo = goodDetail.sellerInfo;
        if(sellerInfo != null) {
            TextView textView = (TextView) content.findViewById(R.id.shopName);
            textView.setText(sellerInfo.shopName);
            textView = (TextView) content.findViewById(R.id.shopAddress);
            textView.setText(sellerInfo.address);
            ImageButton imageButton = (ImageButton) content.findViewById(R.id.phone);
            // The office phone is preferred, and the plain phone is used only when the office
            // phone is null. An empty number stored here is skipped by the isEmpty check in
            // onClick.
            imageButton.setTag(sellerInfo.officePhone == null ?
                    sellerInfo.phone : sellerInfo.officePhone);
            imageButton.setOnClickListener(this);

            // The location listener is attached only when seller info arrived, since its handler
            // reads mGoodDetail.sellerInfo.
            content.findViewById(R.id.location).setOnClickListener(this);
        }
        LayoutInflater inflater = LayoutInflater.from(content.getContext());

        // Always attached; the handler itself checks that a detail has loaded.
        content.findViewById(R.id.imageDetail).setOnClickListener(this);

        // The other-goods section collapses entirely when the list is null or empty. Otherwise it
        // gets one inflated row per good, added in list order.
        LinearLayout subContent = (LinearLayout) content.findViewById(R.id.otherContent);
        if(goodDetail.otherGoods == null || goodDetail.otherGoods.isEmpty()) {
            subContent.setVisibility(View.GONE);
        } else {
            for(ApiGetGoodDetail.OtherGood good : goodDetail.otherGoods) {
                View item = inflater.inflate(R.layout.listitem_gooddetail_other, subContent, false);
                TextView textView = (TextView) item.findViewById(R.id.name);
                textView.setText(good.title);
                textView = (TextView) item.findViewById(R.id.price);
                textView.setText(String.valueOf(good.price));
                textView = (TextView) item.findViewById(R.id.priceMarket);
                textView.setText(String.valueOf(good.marketPrice));
                // The good rides on its row as the tag, so one shared listener can find which good
                // was tapped.
                item.setTag(good);
                item.setOnClickListener(mGoodClickListener);
                subContent.addView(item);
            }
        }

        // The guessed-goods section uses the search-result row layout, which adds a subtitle and
        // an image.
        subContent = (LinearLayout) content.findViewById(R.id.guessContent);
        if(goodDetail.guessOtherGoods == null || goodDetail.guessOtherGoods.isEmpty()) {
            subContent.setVisibility(View.GONE);
        } else {
            for(ApiGetGoodDetail.OtherGood good : goodDetail.guessOtherGoods) {
                View item = inflater.inflate(R.layout.listitem_search_good, subContent, false);
                TextView textView = (TextView) item.findViewById(R.id.name);
                textView.setText(good.title);
                textView = (TextView) item.findViewById(R.id.description);
                textView.setText(good.subTitle);
                NetworkImageView iv = (NetworkImageView) item.findViewById(R.id.image);
                iv.setImageUri(good.image);
                textView = (TextView) item.findViewById(R.id.price);
                textView.setText(String.valueOf(good.price));
                textView = (TextView) item.findViewById(R.id.oldPrice);
                textView.setText(String.valueOf(good.marketPrice));
                item.setTag(good);
                item.setOnClickListener(mGoodClickListener);
                subContent.addView(item);
            }
        }
    }

    private View.OnClickListener mGoodClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ApiGetGoodDetail.OtherGood good = (ApiGetGoodDetail.OtherGood) v.getTag();
            // Opens a fresh detail screen for the tapped good on top of this one, so back returns
            // here.
            UiUtils.showSubFragment(FragmentGoodDetail.this, FragmentGoodDetail.newInstance
                    (good.id));
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getFragmentManager().popBackStack();
                break;
            case R.id.phone: {
                String phone = (String) v.getTag();
                // A null or empty number is ignored rather than dialed.
                if(!TextUtils.isEmpty(phone)) {
                    Util.callPhone(WhxApplication.getApp(), phone);
                }
            } break;
            case R.id.location:
                Intent intent = new Intent(getContext(), MapActivity.class);
                intent.putExtra(MapActivity.KEY_ADDRESS, mGoodDetail.sellerInfo.shopName)
                        .putExtra(MapActivity.KEY_LATLON, mGoodDetail.sellerInfo.geo);
                startActivity(intent);
                break;
            case R.id.imageDetail:
                // Ignores taps before a detail has loaded.
                if(mGoodDetail != null) {
                    UiUtils.showSubFragment(this, FragmentGoodDetailImages
                            .newInstance(mGoodDetail));
                }
                break;
        }
    }
}
