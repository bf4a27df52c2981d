/*
 * Lists the point records of one calendar month for the stored user, with a points total, a month
 * label, paging, and back, previous-month and next-month buttons. mTime holds the chosen month.
 * loadData and loadMore each turn it into start and end date strings and request a page through
 * the loading base class. Each request is tagged LOAD_RECORDS or LOAD_MORE so the result callbacks
 * know whether to replace or append adapter data. mCurrentPageIndex is set to 1 by loadData and
 * advanced on each success, and the single Calendar is reset from a given time before every use.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ashy.earl.api.ApiBase;

import com.huijifen.android.R;
import com.calravia.data.PointRecord;
import com.calravia.data.WhxStorage;
import com.calravia.net.ApiGetPontsRecords;
import com.calravia.util.ModelViewHolder;
import com.calravia.util.RecyclerArrayAdapter;

import java.util.Calendar;
import java.util.Locale;

public class FragmentObtainPoints extends LoadingFragment implements View.OnClickListener {

    /**
     * Shared scratch calendar: loadData, loadMore and addMonth move it with add, so each user sets
     * its time first instead of trusting its current state.
     */
    private Calendar mCalendar = Calendar.getInstance();

    private TextView mPoints;
    private TextView mMonth;

    /**
     * Request tags 1 and 2, handed back as type in onApiError and onApiSucceed.
     */
    private static final int LOAD_RECORDS = 0x00000001;
    private static final int LOAD_MORE = 0x00000001 << 1;
    /**
     * A page of 20 or more records is taken to mean more may follow.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Page number sent with the next request; 1 after loadData, then one higher after each
     * successful response.
     */
    private int mCurrentPageIndex;
    private long mUserId;
    /**
     * Any instant inside the displayed month; only its year and month are used when building
     * request dates.
     */
    private long mTime;

    private MyAdapter mAdapter;

    public FragmentObtainPoints() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new MyAdapter();
        // Reads the stored user once; FragmentMe opens this screen only after its isLogined check
        // finds user info with a positive userId.
        mUserId = WhxStorage.getInstance().getUserInfo().userId;
        // Starts on the current month.
        mTime = System.currentTimeMillis();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_point_obtain, container, false);

        root.findViewById(R.id.back).setOnClickListener(this);
        root.findViewById(R.id.lastMonth).setOnClickListener(this);
        root.findViewById(R.id.nextMonth).setOnClickListener(this);

        mMonth = ((TextView) root.findViewById(R.id.month));
        // The month label shows mTime's month, the one the records are loaded for.
        mCalendar.setTimeInMillis(mTime);
        mMonth.setText(getString(R.string.point_month, getMonthString(mCalendar.get(Calendar.MONTH))));

        mPoints = (TextView) root.findViewById(R.id.points);
        // Shows 0 until the first page arrives with its pointsTotal.
        mPoints.setText(String.valueOf(0));

        return root;
    }

    @Override
    protected void configRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
        setupLoadmore();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first page is requested as soon as the view exists; other months are loaded through
        // addMonth.
        loadData();
    }

    @Override
    protected void loadData() {
        mCurrentPageIndex = 1;
        mCalendar.setTimeInMillis(mTime);
        final int year = mCalendar.get(Calendar.YEAR);
        // Calendar months count from 0, so one is added for the request text.
        final int month = mCalendar.get(Calendar.MONTH) + 1;
        // Adding a month rolls the year when needed: a time in December of year Y gives a start of
        // Y-12-1 and an end of (Y+1)-01-1.
        mCalendar.add(Calendar.MONTH, 1);
        final int nextYear = mCalendar.get(Calendar.YEAR);
        final int nextMonth = mCalendar.get(Calendar.MONTH) + 1;

        // Both bounds are the first day of consecutive months, and the fixed locale keeps the
        // digit formatting independent of device settings.
        final String startDate = String.format(Locale.CHINA, "%04d-%02d-1", year, month);
        final String endDate = String.format(Locale.CHINA, "%04d-%02d-1", nextYear, nextMonth);

        requestApi(new ApiGetPontsRecords(mUserId, mCurrentPageIndex, PAGE_SIZE, startDate, endDate), LOAD_RECORDS);

    }

    @Override
    protected void loadMore(int startIndex) {
        // Rebuilds the same month range as loadData from mTime, so appended pages stay within the
        // displayed month; the page number comes from mCurrentPageIndex.
        mCalendar.setTimeInMillis(mTime);
        final int year = mCalendar.get(Calendar.YEAR);
        final int month = mCalendar.get(Calendar.MONTH) + 1;
        mCalendar.add(Calendar.MONTH, 1);
        final int nextYear = mCalendar.get(Calendar.YEAR);
        final int nextMonth = mCalendar.get(Calendar.MONTH) + 1;

        final String startDate = String.format(Locale.CHINA, "%04d-%02d-1", year, month);
        final String endDate = String.format(Locale.CHINA, "%04d-%02d-1", nextYear, nextMonth);

        requestApi(new ApiGetPontsRecords(mUserId, mCurrentPageIndex, PAGE_SIZE, startDate, endDate), LOAD_MORE);
    }


    @Override
    public void onApiError(int type, ApiBase<?> api, ApiBase.ErrorInfo error) {
        super.onApiError(type, api, error);
        // An error does not advance mCurrentPageIndex, so the next attempt asks for the same page
        // again.
        if (type == LOAD_RECORDS) {
            notifyLoadFinish(false, 0, false);
        } else if (type == LOAD_MORE) {
            notifyLoadmoreFinish(false, 0, false);
        }
    }

    @Override
    public void onApiSucceed(int type, ApiBase<?> api, Object result) {
        super.onApiSucceed(type, api, result);

        ApiGetPontsRecords.PointRecordResult recordResult = (ApiGetPontsRecords.PointRecordResult) result;
        // Advanced before the type check, so both a first load and a load-more move on: after page
        // 1 loads, loadMore asks for page 2.
        mCurrentPageIndex++;

        // A null result or null list counts as 0 records, which also reports no more pages; for
        // example, 20 records report more to load and 13 do not.
        int resultSize = recordResult != null && recordResult.records != null ? recordResult.records.size() : 0;
        if (type == LOAD_RECORDS) {
            notifyLoadFinish(true, resultSize, resultSize >= PAGE_SIZE);
            // On a null result the adapter keeps its previous rows and the total stays as it was.
            if (recordResult != null) {
                mAdapter.setData(recordResult.records);
                // The total is only set from first-page responses; load-more pages just add rows.
                mPoints.setText(String.valueOf(recordResult.pointsTotal));
            }
        } else if (type == LOAD_MORE) {
            notifyLoadmoreFinish(true, resultSize, resultSize >= PAGE_SIZE);
            if (recordResult != null) {
                mAdapter.addData(recordResult.records);
            }
        }
    }

    private String getTimeString(long time) {
        mCalendar.setTimeInMillis(time);
        return String.format(Locale.CHINA, "%04d-%d-%d %02d:%02d",
                mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH) + 1,
                mCalendar.get(Calendar.DAY_OF_MONTH),
                mCalendar.get(Calendar.HOUR_OF_DAY),
                mCalendar.get(Calendar.MINUTE));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getFragmentManager().popBackStack();
                break;
            case R.id.nextMonth:
                addMonth(1);
                break;
            case R.id.lastMonth:
                addMonth(-1);
                break;
        }
    }

    /**
     * Maps a Calendar month index from 0 to 11 to its label for the point_month string; any other
     * value yields an empty label.
     */
    private String getMonthString(int month) {
        String rst = "";
        switch (month) {
            case 0:
                rst = "一月";
                break;
            case 1:
                rst = "二月";
                break;
            case 2:
                rst = "三月";
                break;
            case 3:
                rst = "四月";
                break;
            case 4:
                rst = "五月";
                break;
            case 5:
                rst = "六月";
                break;
            case 6:
                rst = "七月";
                break;
            case 7:
                rst = "八月";
                break;
            case 8:
                rst = "九月";
                break;
            case 9:
                rst = "十月";
                break;
            case 10:
                rst = "十一月";
                break;
            case 11:
                rst = "十二月";
                break;
        }
        return rst;
    }

    private void addMonth(int months) {
        mCurrentPageIndex = 0;
        // Shifts mTime by whole months from its own value, with Calendar carrying the year: -1
        // from January lands on December of the year before.
        mCalendar.setTimeInMillis(mTime);
        mCalendar.add(Calendar.MONTH, months);
        mTime = mCalendar.getTimeInMillis();

        mMonth.setText(getString(R.string.point_month, getMonthString(mCalendar.get(Calendar.MONTH))));

        // Called here because this class's loadData does not signal loading itself, unlike the
        // exchange list's loadData.
        notifyLoading();
        loadData();
    }


    /**
     * Adapter over PointRecord rows; setData and addData are called from onApiSucceed.
     */
    private class MyAdapter extends RecyclerArrayAdapter<PointRecord, PointItem> {

        @Override
        public PointItem onCreateViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
            return new PointItem(inflater.inflate(R.layout.listitem_point_obtain, parent, false));
        }

        @Override
        public void onBindViewHolder(PointItem holder, int position, PointRecord data) {
            holder.bind(data);
        }
    }


    private class PointItem extends ModelViewHolder<PointRecord> {

        private TextView mShop;
        /**
         * Within this holder, mTime and mPoints are the row's views, hiding the fragment fields of
         * the same names.
         */
        private TextView mTime;
        private TextView mPoints;

        public PointItem(View itemView) {
            super(itemView);

            mShop = ((TextView) itemView.findViewById(R.id.shopName));
            mTime = ((TextView) itemView.findViewById(R.id.time));
            mPoints = ((TextView) itemView.findViewById(R.id.points));
        }

        @Override
        public void onBind(PointRecord data) {
            mShop.setText(data.shopName);
            // The record's time is shown as received, without reformatting.
            mTime.setText(data.time);
            mPoints.setText(String.valueOf(data.points));
        }
    }
}
