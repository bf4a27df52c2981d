/*
 * Dialog anchored at the bottom for buying a points good. It receives a GoodDetail through its
 * arguments, shows the title, number and unit points, lets the user pick one colour chip and a
 * quantity, and keeps the total points in step with the quantity. Confirming turns the selection
 * into an OrderInfo and opens FragmentPointOrder in the parent fragment before dismissing. The
 * chip views, the selected index and the count are state shared by the view setup, the click
 * handlers and showOrder.
 */
package com.calravia.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import ashy.earl.widget.FlowLayout;

import com.huijifen.android.R;
import com.calravia.data.OrderInfo;
import com.calravia.net.ApiGetPointGoodDetail;
import com.calravia.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class DialogPointsBuy extends DialogFragment implements View.OnClickListener {
    private static final String KEY_GOODINFO = "GOODINFO";
    private ApiGetPointGoodDetail.GoodDetail mGoodDetail;
    /**
     * Holds the colour chip views in the same order as goodInfo.colorInfo, so an index into this
     * list is also an index into colorInfo.
     */
    private List<View> mSelectViews = new ArrayList<>();
    /**
     * Index into goodInfo.colorInfo. It stays 0 when there are no colours, and showOrder then
     * ignores it.
     */
    private int mSelectedColor;
    private TextView mTotalPoints;
    private int mGoodCount;
    private TextView mCount;

    /**
     * onCreate reads the GoodDetail back from these arguments, so the dialog gets its data only
     * when created here. The Bundle also carries the data across fragment re-creation.
     */
    public static DialogPointsBuy newInstance(ApiGetPointGoodDetail.GoodDetail detail) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_GOODINFO, detail);
        DialogPointsBuy dialogPointsBuy = new DialogPointsBuy();
        dialogPointsBuy.setArguments(bundle);
        return dialogPointsBuy;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.PointBuyDialog);
        mGoodDetail = getArguments().getParcelable(KEY_GOODINFO);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the window background so only the inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawable(null);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dialog_points_buy, container, false);
        root.findViewById(R.id.ok).setOnClickListener(this);
        root.findViewById(R.id.close).setOnClickListener(this);

        ApiGetPointGoodDetail.GoodInfo goodInfo = mGoodDetail.goodInfo;

        TextView titleTextView = (TextView) root.findViewById(R.id.title);
        titleTextView.setText(goodInfo.title);

        TextView pointsNoTextView = (TextView) root.findViewById(R.id.pointsNo);
        pointsNoTextView.setText(goodInfo.no);

        TextView pointPointsTextView = (TextView) root.findViewById(R.id.pointsPoints);
        pointPointsTextView.setText(String.valueOf(goodInfo.points));

        if (goodInfo.colorInfo != null && !goodInfo.colorInfo.isEmpty()) {
            FlowLayout flowLayout = (FlowLayout) root.findViewById(R.id.colorContent);
            int i = 0;
            for (ApiGetPointGoodDetail.ColorInfo info : goodInfo.colorInfo) {
                TextView colorItem = (TextView) inflater.inflate(R.layout.listitem_color, flowLayout, false);
                mSelectViews.add(colorItem);

                // The tag holds the chip's position, which mSelectListener reads back to select
                // that chip.
                colorItem.setTag(i++);
                colorItem.setText(info.color);
                colorItem.setOnClickListener(mSelectListener);

                flowLayout.addView(colorItem);
            }
            // The first colour is preselected, so an order always has a colour whenever any
            // colours exist.
            select(0);
        }

        ImageButton reduce = (ImageButton) root.findViewById(R.id.reduce);
        reduce.setOnClickListener(this);

        ImageButton plus = (ImageButton) root.findViewById(R.id.plus);
        plus.setOnClickListener(this);

        mCount = (TextView) root.findViewById(R.id.count);
        mTotalPoints = (TextView) root.findViewById(R.id.totalPoints);

        setCount(1);

        return root;
    }

    private View.OnClickListener mSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();
            select(pos);
        }
    };

    private void select(int pos) {
        mSelectedColor = pos;
        int i = 0;
        for (View v : mSelectViews) {
            v.setSelected(i++ == pos);
        }
    }

    /**
     * Clamps the count to at least 1, with no upper bound. At count 1, reduce calls setCount(0),
     * which stays at 1; with 200 points each, a count of 3 shows a total of 600.
     */
    private void setCount(int count) {
        if (count <= 0)
            count = 1;
        mGoodCount = count;
        mCount.setText(String.valueOf(count));
        mTotalPoints.setText(String.valueOf(mGoodDetail.goodInfo.points * count));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The chips belong to the destroyed view. Clearing them stops a re-created view from
        // appending new chips after stale ones, which would shift the indexes.
        mSelectViews.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                showOrder();
                dismiss();
                break;
            case R.id.close:
                dismiss();
                break;
            case R.id.reduce:
                setCount(mGoodCount - 1);
                break;
            case R.id.plus:
                setCount(mGoodCount + 1);
                break;
        }
    }

    /**
     * Copies the first image URL, the chosen colour, the unit points, the market price as price,
     * the count, the number and the id into a new OrderInfo. If goodInfo is null, no order screen
     * is shown.
     */
    private void showOrder() {
        OrderInfo orderInfo = new OrderInfo();
        ApiGetPointGoodDetail.GoodInfo goodInfo = mGoodDetail.goodInfo;
        if (goodInfo != null) {
            orderInfo.image = (goodInfo.images != null && !goodInfo.images.isEmpty()) ? goodInfo.images.get(0).url : null;
            orderInfo.name = goodInfo.title;
            orderInfo.colorInfo = (goodInfo.colorInfo != null && !goodInfo.colorInfo.isEmpty()) ? goodInfo.colorInfo.get(mSelectedColor) : null;
            orderInfo.points = goodInfo.points;
            orderInfo.price = goodInfo.marketPrice;
            orderInfo.count = mGoodCount;
            orderInfo.no = goodInfo.no;
            orderInfo.pointGoodId = goodInfo.id;

            UiUtils.showSubFragment(getParentFragment(), FragmentPointOrder.newInstance(orderInfo));
        }
    }
}
