/*
 * Shows a bottom-docked dialog with three linked wheels for province, city and area, loaded from a
 * local region database on background threads. onCreate reads the start indices from the arguments
 * and begins loading, often before onCreateView has built the wheels, so both paths fill the
 * wheels from the same shared lists. Ending a scroll on the province or city wheel reloads the
 * levels below it and moves them back to index 0. OK hands the three selected RegionInfo objects
 * and their indices to the parent fragment, which must implement RegionSelectListener.
 */
package com.calravia.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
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

import com.huijifen.android.R;
import com.jp.wheelview.WheelView;
import com.calravia.data.RegionDbDataHelper;
import com.calravia.data.RegionDbHelper;
import com.calravia.data.RegionDbHelper.RegionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择省市区域的对话框。
 */
public class DialogPointsBuyRegion extends DialogFragment implements View.OnClickListener {
    /**
     * Bundle keys under which newInstance stores the three start indices and onCreate reads them
     * back.
     */
    private static final String KEY_AREA = "AREA";
    private static final String KEY_CITY = "CITY";
    private static final String KEY_PROVINCE = "PROVINCE";

    /**
     * Backing lists for the wheels; these same list objects go to setData and are cleared and
     * refilled in place by every loader, so a wheel built before or after a load is given the same
     * instances.
     */
    private ArrayList<RegionInfo> mProvinceData = new ArrayList<RegionInfo>();
    private ArrayList<RegionInfo> mCityData = new ArrayList<RegionInfo>();
    private ArrayList<RegionInfo> mAreaData = new ArrayList<RegionInfo>();
    private WheelView mProvince;
    private WheelView mCity;
    private WheelView mArea;
    private RegionSelectListener mRegionSelectListener;
    /**
     * Current position on each wheel, used as the default wheel position and as the index into the
     * lists on OK; province and city changes reset the levels below them to 0.
     */
    private int mSelectProvince, mSelectCity, mSelectArea;

    /**
     * The arguments are positions, not region ids: an index into the province list, into that
     * province's city list and into that city's area list.
     */
    public static DialogPointsBuyRegion newInstance(int selectProvince, int selectCity,
                                                    int selectArea) {
        Bundle args = new Bundle();
        args.putInt(KEY_PROVINCE, selectProvince);
        args.putInt(KEY_CITY, selectCity);
        args.putInt(KEY_AREA, selectArea);

        DialogPointsBuyRegion myFragment = new DialogPointsBuyRegion();
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent fragment must implement RegionSelectListener or this cast throws
        // ClassCastException; with no parent fragment the field is null and OK only dismisses.
        mRegionSelectListener = (RegionSelectListener) getParentFragment();
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.PointBuyDialog);

        // 读取默认地址的位置。
        Bundle args = getArguments();
        mSelectProvince = args.getInt(KEY_PROVINCE);
        mSelectCity = args.getInt(KEY_CITY);
        mSelectArea = args.getInt(KEY_AREA);
        // Loading starts here rather than in onCreateView, so the query runs while the view is
        // being inflated.
        loadData();
    }

    // 加载省市区域数据，从数据库读取相应的信息。
    private void loadData() {
        final Context context = getActivity().getApplication();
        new AsyncTask<Integer, Object, List<RegionInfo>[]>() {
            @Override
            protected List<RegionInfo>[] doInBackground(Integer... params) {
                @SuppressWarnings("unchecked")
                List<RegionInfo>[] lists = new List[3];
                // The database file's presence decides whether to import; fillData runs on this
                // background thread before RegionDbHelper is opened below.
                File dbFile = context.getDatabasePath("region");
                if (!dbFile.exists()) {
                    // 数据还没准备好，就立即进行导入。
                    new RegionDbDataHelper().fillData(context);
                }
                RegionDbHelper dbHelper = RegionDbHelper.getInstance(context);
                lists[0] = dbHelper.getProvinces();
                // The province and city indices choose which lists to load. Example: indices 2, 5,
                // 0 load every province, then the cities of province 2, then the areas of city 5
                // in that city list.
                lists[1] = dbHelper.getCitys(lists[0].get(params[0]).regionId);
                lists[2] = dbHelper.getAreas(lists[1].get(params[1]).regionId);
                return lists;
            }

            @Override
            protected void onPostExecute(List<RegionInfo>[] regionResult) {
                mProvinceData.clear();
                mCityData.clear();
                mAreaData.clear();
                // Each list is copied only when the query returned one, so a null result leaves
                // that level empty and OK stays inactive.
                if (regionResult[0] != null) {
                    mProvinceData.addAll(regionResult[0]);
                }
                if (regionResult[1] != null) {
                    mCityData.addAll(regionResult[1]);
                }
                if (regionResult[2] != null) {
                    mAreaData.addAll(regionResult[2]);
                }
                // The wheels are still null if this finishes before onCreateView; onCreateView
                // then reads the already filled lists and the same default indices.
                if (mProvince != null) {
                    mProvince.setData(mProvinceData);
                    mProvince.setDefault(mSelectProvince);
                }
                if (mCity != null) {
                    mCity.setData(mCityData);
                    mCity.setDefault(mSelectCity);
                }
                if (mArea != null) {
                    mArea.setData(mAreaData);
                    mArea.setDefault(mSelectArea);
                }
            }
        }.execute(mSelectProvince, mSelectCity, mSelectArea);
    }

    // 省份区域发生改变，
    private void provinceChanged(final RegionInfo province) {
        final Context context = getActivity().getApplication();
        // The old province's cities and areas go at once, so OK waits for the new ones.
        mCityData.clear();
        mAreaData.clear();
        mCity.setData(mCityData);
        mArea.setData(mAreaData);
        // Loads the new province's cities, then the areas of its first city, matching the wheels
        // being reset to index 0.
        new AsyncTask<Object, Object, List<RegionInfo>[]>() {
            @Override
            protected List<RegionInfo>[] doInBackground(Object... params) {
                @SuppressWarnings("unchecked")
                List<RegionInfo>[] lists = new List[2];
                RegionDbHelper dbHelper = RegionDbHelper.getInstance(context);
                lists[0] = dbHelper.getCitys(province.regionId);
                lists[1] = dbHelper.getAreas(lists[0].get(0).regionId);
                return lists;
            }

            @Override
            protected void onPostExecute(List<RegionInfo>[] regionResult) {
                mCityData.clear();
                mAreaData.clear();
                if (regionResult[0] != null) {
                    mCityData.addAll(regionResult[0]);
                }
                if (regionResult[1] != null) {
                    mAreaData.addAll(regionResult[1]);
                }
                if (mCity != null) {
                    mCity.setData(mCityData);
                    mCity.setDefault(0);
                }
                if (mArea != null) {
                    mArea.setData(mAreaData);
                    mArea.setDefault(0);
                }

                // The wheels were moved to their first entries, so the stored indices follow;
                // otherwise OK could read a stale city or area position.
                mSelectCity = 0;
                mSelectArea = 0;
            }
        }.execute();
    }

    // 城市发生了改变。
    private void cityChanged(final RegionInfo city) {
        final Context context = getActivity().getApplication();
        // The old city's areas go at once, so OK waits for the new ones.
        mAreaData.clear();
        mArea.setData(mAreaData);
        new AsyncTask<Object, Object, List<RegionInfo>>() {
            @Override
            protected List<RegionInfo> doInBackground(Object... params) {
                RegionDbHelper dbHelper = RegionDbHelper.getInstance(context);
                // Only the area level depends on the city, so a single query is enough here.
                return dbHelper.getAreas(city.regionId);
            }

            @Override
            protected void onPostExecute(List<RegionInfo> regionResult) {
                mAreaData.clear();
                if (regionResult != null) {
                    mAreaData.addAll(regionResult);
                }
                if (mArea != null) {
                    mArea.setData(mAreaData);
                    mArea.setDefault(0);
                }

                mSelectArea = 0;
            }
        }.execute();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Clears the dialog window's own background, leaving only what the inflated layout draws.
        dialog.getWindow().setBackgroundDrawable(null);
        return dialog;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dialog_points_buy_region, container, false);
        root.findViewById(R.id.ok).setOnClickListener(this);
        root.findViewById(R.id.cancel).setOnClickListener(this);
        mProvince = (WheelView) root.findViewById(R.id.p);
        // The lists may still be empty here; loadData's onPostExecute fills them and sets the
        // defaults again once it finishes.
        mProvince.setData(mProvinceData);
        mProvince.setDefault(mSelectProvince);
        mProvince.setOnSelectListener(new WheelView.OnSelectListener() {
            @Override
            public void endSelect(int id, String text) {
                // The id from endSelect is used directly as an index into mProvinceData; the
                // change then reloads the city and area wheels.
                mSelectProvince = id;
                provinceChanged(mProvinceData.get(id));
            }

            @Override
            public void selecting(int id, String text) {}
        });

        mCity = (WheelView) root.findViewById(R.id.city);
        mCity.setData(mCityData);
        mCity.setDefault(mSelectCity);
        mCity.setOnSelectListener(new WheelView.OnSelectListener() {
            @Override
            public void endSelect(int id, String text) {
                mSelectCity = id;
                cityChanged(mCityData.get(id));
            }

            @Override
            public void selecting(int id, String text) {}
        });

        mArea = (WheelView) root.findViewById(R.id.area);
        mArea.setData(mAreaData);
        mArea.setDefault(mSelectArea);
        mArea.setOnSelectListener(new WheelView.OnSelectListener() {
            @Override
            public void endSelect(int id, String text) {
                // The area has nothing below it, so only the index is recorded.
                mSelectArea = id;
            }

            @Override
            public void selecting(int id, String text) {}
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Done in onResume because the dialog and its window exist by then; the dialog fills the
        // screen width and sits at the bottom.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                // OK acts only with a valid area index. An empty area list, for example before
                // loading or a province or city change finishes, leaves the dialog open.
                if (!mAreaData.isEmpty() && mSelectArea >= 0
                        && mSelectArea < mAreaData.size()) {
                    if (mRegionSelectListener != null) {
                        // The indices are passed back along with the objects, so a caller can hand
                        // them to newInstance to reopen the dialog at the same positions.
                        mRegionSelectListener.onRegionSelected(
                                mProvinceData.get(mSelectProvince), mCityData.get(mSelectCity),
                                mAreaData.get(mSelectArea), mSelectProvince, mSelectCity, mSelectArea);
                    }
                    dismiss();
                }
                break;
            case R.id.cancel:
                dismiss();
                break;
        }
    }
    
    // 给父fragment进行回调
    public interface RegionSelectListener {
        public void onRegionSelected(RegionInfo province, RegionInfo city, RegionInfo area,
                                     int selectProvince, int selectCity, int selectArea);
    }
}
