/*
 * Shows a dialog listing the districts of the stored current city and lets the user pick one.
 * onCreateView reads the current Location from WhxStorage, finds the matching City among the
 * stored cities and fills a three-column grid with its areas, headed by a whole-city entry.
 * Tapping an entry writes the district into that shared Location, saves it back, announces the
 * city change and closes the dialog. The current-location row instead opens FragmentLocation.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ashy.earl.api.ApiBase;
import ashy.earl.widget.LoadingLayout;

import com.huijifen.android.R;
import com.calravia.data.Area;
import com.calravia.data.City;
import com.calravia.data.Location;
import com.calravia.data.WhxStorage;
import com.calravia.util.CityChangeUtil;
import com.calravia.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class DialogLocation extends DialogFragment implements ApiBase.ApiListener, View.OnClickListener {
    private static final int API_GET_CITIES = 1;
    private LoadingLayout mLoadingLayout;
    private MyAdatper mAdapter;
    private ApiBase mOngoingApi;
    private TextView mCurrentCity;
    /**
     * This is the same Location object that is stored back on selection. Vh reads it to mark the
     * selected cell and changes it when a cell is tapped.
     */
    private Location mCurrentLocation;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.LocationDialog);
        mAdapter = new MyAdatper();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_location_dialog, container, false);
        // Without a stored location there is nothing to list, so the dialog is dismissed and a
        // null view is returned.
        mCurrentLocation = WhxStorage.getInstance().getCurrentLocation();
        if (mCurrentLocation == null) {
            dismiss();
            root = null;
        } else {
            RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
            recyclerView.setAdapter(mAdapter);
            mLoadingLayout = (LoadingLayout) root.findViewById(R.id.loadingLayout);
            // The areas come from WhxStorage through loadData, and refresh is turned off on the
            // loading layout.
            mLoadingLayout.setEnableRefresh(false);
            mCurrentCity = (TextView) root.findViewById(R.id.location);
            mCurrentCity.setText(getString(R.string.location_current, mCurrentLocation.city));
            root.findViewById(R.id.currentLocation).setOnClickListener(this);
            loadData();
        }

        return root;
    }

    /**
     * Matches cities by cityId and shows the areas of the first match. If no city matches, the
     * loading layout state is not changed and the grid stays empty.
     */
    private void loadData() {
        List<City> cities = WhxStorage.getInstance().getAllCitys();
        for (City c : cities) {
            if (mCurrentLocation.cityId == c.id) {
                mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.mainView);
                mAdapter.setData(c.areas);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume and pins the window to the top at full width, taking its height and
        // vertical offset from dimension resources.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = (int) getResources().getDimension(R.dimen.location_dialog_height);
        params.gravity = Gravity.TOP;
        params.y = (int) getResources().getDimension(R.dimen.location_dialog_top);
        window.setAttributes(params);
    }

    /**
     * Shows the areas of the first city in the result, so the result must be a non-empty
     * List<City>.
     */
    @Override
    public void onApiSucceed(int type, ApiBase<?> api, Object result) {
        mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.mainView);
        List<City> cities = (List<City>) result;
        mAdapter.setData(cities.get(0).areas);
    }

    @Override
    public void onApiError(int type, ApiBase<?> api, ApiBase.ErrorInfo error) {
        mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.errorView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.currentLocation:
                dismiss();
                UiUtils.showActivityFragment(getParentFragment(), new FragmentLocation());
                break;
        }
    }

    private class MyAdatper extends RecyclerView.Adapter<Vh> {
        private List<Area> mAreas = new ArrayList<>();
        private LayoutInflater mInflater;

        /**
         * Rebuilds the list. For areas [A, B] it holds [whole-city, A, B] and getItemCount returns
         * 3; null areas leave it empty, without the whole-city entry.
         */
        public void setData(List<Area> areas) {
            mAreas.clear();
            if (areas != null) {
                Area all = new Area();
                all.name = "全城";
                // An id of -1 marks the whole-city entry, which Vh.onClick maps to a null
                // district.
                all.id = -1;
                mAreas.add(all);
                mAreas.addAll(areas);
            }

            notifyDataSetChanged();
        }

        @Override
        public Vh onCreateViewHolder(ViewGroup parent, int viewType) {

            if (mInflater == null)
                mInflater = LayoutInflater.from(parent.getContext());

            return new Vh(mInflater.inflate(R.layout.griditem_location, parent, false));
        }

        @Override
        public void onBindViewHolder(Vh holder, int position) {
            Area area = mAreas.get(position);
            holder.bindData(area);
        }

        @Override
        public int getItemCount() {
            return mAreas.size();
        }
    }

    private class Vh extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mName;
        private Area mArea;

        public Vh(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
        }

        public void bindData(Area area) {
            mArea = area;
            mName.setText(area.name);
            // Highlights the cell whose id equals the stored districtId, so the whole-city cell is
            // the selected one when districtId is -1.
            mName.setSelected(area.id == mCurrentLocation.districtId);
        }

        @Override
        public void onClick(View v) {
            if (mArea.id == -1) {
                mCurrentLocation.district = null;
                mCurrentLocation.districtId = -1;
            } else {
                mCurrentLocation.district = mArea.name;
                mCurrentLocation.districtId = mArea.id;
            }
            // The location is persisted before notifyCityChanged, so anything reacting to the
            // notification by reading WhxStorage already finds the new district.
            WhxStorage.getInstance().setCurrentLocation(mCurrentLocation);
            CityChangeUtil.getInstance().notifyCityChanged();
            dismiss();
        }
    }
}
