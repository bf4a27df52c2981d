/*
 * Shows a points-redemption order form for an OrderInfo passed in the fragment arguments, and
 * submits it through ApiNewOrder. onCreate reads the OrderInfo back before onCreateView uses it to
 * fill the product labels and the total points. The region dialog reports back through
 * onRegionSelected, which writes province, city and area into that same OrderInfo and fills the
 * postcode. submitOrder copies the text fields into it, checks them in a fixed order, and disables
 * the submit button until either API callback turns it back on.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ashy.earl.api.ApiBase;
import ashy.earl.imageloader.NetworkImageView;
import ashy.earl.ui.BaseFragment;
import ashy.earl.util.UiUtils;

import com.huijifen.android.R;
import com.calravia.data.OrderInfo;
import com.calravia.data.RegionDbHelper;
import com.calravia.data.WhxStorage;
import com.calravia.net.ApiNewOrder;

public class FragmentPointOrder extends BaseFragment implements View.OnClickListener, DialogPointsBuyRegion.RegionSelectListener {

    private static final String KEY_ORDER_INFO = "ORDER_INFO";
    private OrderInfo mOrderInfo;

    /**
     * Indices of the last region choice; they start at 0 and are passed to
     * DialogPointsBuyRegion.newInstance so the dialog reopens at the previous selection.
     */
    private int mSelectProvince;
    private int mSelectCity;
    private int mSelectArea;

    // views
    private NetworkImageView mImage;
    private TextView mName;
    private TextView mNumber;
    private TextView mColor;
    private TextView mPoints;
    private TextView mPrice;
    private TextView mCount;

    private TextView mRegionText;
    private EditText mContactor;
    private EditText mPhone;
    private EditText mPostcode;

    private EditText mDetailAddress;
    private EditText mCommon;

    private TextView mTotal;
    private View mRegion;

    private View mSubmit;

    /**
     * Stores the OrderInfo as a Parcelable in the arguments bundle, so the fragment can be
     * recreated and onCreate can still read it.
     */
    public static FragmentPointOrder newInstance(OrderInfo orderInfo) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_ORDER_INFO, orderInfo);
        FragmentPointOrder instance = new FragmentPointOrder();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment to have been built through newInstance, since the arguments are read
        // without a null check.
        mOrderInfo = getArguments().getParcelable(KEY_ORDER_INFO);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard when the fragment stops, using the contact field as the
        // reference view.
        UiUtils.hideInputMethod(mContactor);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_point_order, container, false);
        mImage = (NetworkImageView) root.findViewById(R.id.image);
        mImage.setImageUri(mOrderInfo.image);
        mName = (TextView) root.findViewById(R.id.name);
        mName.setText(mOrderInfo.name);
        mNumber = (TextView) root.findViewById(R.id.pointsNo);
        mNumber.setText(getString(R.string.pointdetail_no, mOrderInfo.no));
        mColor = (TextView) root.findViewById(R.id.color);
        mColor.setText(getString(R.string.pointorder_color, mOrderInfo.colorInfo.color));
        mPoints = (TextView) root.findViewById(R.id.points);
        mPoints.setText(String.valueOf(mOrderInfo.points));
        mPrice = (TextView) root.findViewById(R.id.price);
        mPrice.setText(String.valueOf(mOrderInfo.price));
        mCount = (TextView) root.findViewById(R.id.count);
        mCount.setText(getString(R.string.pointorder_count, mOrderInfo.count));
        mContactor = (EditText) root.findViewById(R.id.contact);
        mPhone = (EditText) root.findViewById(R.id.phone);
        mPostcode = (EditText) root.findViewById(R.id.postcode);
        mDetailAddress = (EditText) root.findViewById(R.id.detailAddress);
        mCommon = (EditText) root.findViewById(R.id.common);
        mTotal = (TextView) root.findViewById(R.id.total);
        // int product of unit points and quantity, e.g. 150 points times 3 gives 450, shown in
        // both total labels.
        final int total = mOrderInfo.points * mOrderInfo.count;
        mTotal.setText(String.valueOf(total));
        TextView totalPoints = (TextView) root.findViewById(R.id.totalPoints);
        totalPoints.setText(String.valueOf(total));
        root.findViewById(R.id.back).setOnClickListener(this);
        mSubmit = root.findViewById(R.id.ok);
        mSubmit.setOnClickListener(this);
        mRegion = root.findViewById(R.id.region);
        mRegion.setOnClickListener(this);
        mRegionText = (TextView) root.findViewById(R.id.sheng);
        return root;
    }

    @Override
    public void onClick(View v) {
        // Clicks on views with any other id are ignored.
        switch (v.getId()) {
            case R.id.back:
                getFragmentManager().popBackStack();
                break;
            case R.id.ok:
                submitOrder();
                break;
            case R.id.region:
                // Uses the child fragment manager; this fragment implements RegionSelectListener
                // to take the result.
                DialogPointsBuyRegion.newInstance(mSelectProvince, mSelectCity, mSelectArea)
                        .show(getChildFragmentManager(), DialogPointsBuyRegion.class.getName());
                break;
        }
    }

    private void submitOrder() {
        // Field values are written into OrderInfo before the checks, so they stay there even when
        // a check fails.
        mOrderInfo.contactor = mContactor.getText().toString();
        mOrderInfo.phone = mPhone.getText().toString();
        mOrderInfo.postcode = mPostcode.getText().toString();
        mOrderInfo.detailAddress = mDetailAddress.getText().toString();
        mOrderInfo.common = mCommon.getText().toString();
        // check parameters.
        if (TextUtils.isEmpty(mOrderInfo.contactor)) {
            toastShort(R.string.pointorder_contactor_null);
        } else if (TextUtils.isEmpty(mOrderInfo.phone)) {
            toastShort(R.string.pointorder_phone_null);
        } else if (TextUtils.isEmpty(mOrderInfo.area)) {
            toastShort(R.string.pointorder_address_null);
        } else if (TextUtils.isEmpty(mOrderInfo.postcode)) {
            toastShort(R.string.pointorder_postcode_null);
        } else if (TextUtils.isEmpty(mOrderInfo.detailAddress)) {
            toastShort(R.string.pointorder_detail_address_null);
        } else {
            // Blocks repeated taps while the request is pending; both onApiSucceed and onApiError
            // turn the button back on.
            mSubmit.setEnabled(false);
            final long userId = WhxStorage.getInstance().getUserInfo().userId;
            requestApi(new ApiNewOrder(mOrderInfo, userId), API_SUBMIT_ORDER);
        }
    }

    @Override
    public void onRegionSelected(RegionDbHelper.RegionInfo province, RegionDbHelper.RegionInfo city, RegionDbHelper.RegionInfo area, int pIndex, int cIndex, int aIndex) {
        // A null area means the selection is incomplete and is ignored, keeping the earlier
        // indices and OrderInfo values.
        if (area != null) {
            mSelectProvince = pIndex;
            mSelectCity = cIndex;
            mSelectArea = aIndex;
            // Overwrites any postcode the user typed with the area's zip code.
            mPostcode.setText(area.zipCode);
            mRegionText.setText(area.mergerName);

            mOrderInfo.sheng = province.name;
            mOrderInfo.city = city.name;
            mOrderInfo.area = area.name;
        }
    }

    /**
     * Tag for the only request this fragment sends, so the callbacks do not branch on type.
     */
    private static final int API_SUBMIT_ORDER = 1;
    @Override
    public void onApiSucceed(int type, ApiBase<?> api, Object result) {
        super.onApiSucceed(type, api, result);
        toastShort(R.string.pointorder_order_succeed);
        mSubmit.setEnabled(true);
        // After a successful order the form is closed and the previous screen is shown.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onApiError(int type, ApiBase<?> api, ApiBase.ErrorInfo error) {
        super.onApiError(type, api, error);
        toastShort(R.string.pointorder_order_failed);
        // The form content is kept, so the user can press submit again to retry.
        mSubmit.setEnabled(true);
    }
}
