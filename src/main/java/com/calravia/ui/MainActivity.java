/*
 * Hosts the app's fragments in fragmentMainContent, starting with FragmentEntry, and registers the
 * update manager. Once per process it may ask the user to switch the saved city when the located
 * city differs. It asks storage asynchronously whether to show the change log, tracking the task
 * so onDestroy can cancel it. Back presses go first to registered BackHandlers.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.api.ApiBase;
import ashy.earl.task.RunAndReplyTask;
import ashy.earl.task.Task;
import ashy.earl.task.TaskTracker;
import ashy.earl.ui.QueryDialog;

import com.huijifen.android.R;
import com.pgyersdk.update.PgyUpdateManager;
import com.calravia.data.City;
import com.calravia.data.Location;
import com.calravia.data.WhxStorage;
import com.calravia.util.CityChangeUtil;
import com.calravia.util.LocationHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements ApiBase.ApiListener, RunAndReplyTask.ResultHandler, LocationHelper.OnLocationChangedListener,
        QueryDialog.OnQueryListener {

    private static final int TASK_SHOULD_SHOW_CHANGE_LOG = 0;

    private List<BackHandler> mBackHandlers;

    /**
     * 定位是否询问
     */
    private static boolean sLocaitonChangeAsked = false;

    private LocationHelper mLocationHelper;
    private Location mLocation;
    private City mLocatedCity;
    private WhxStorage mWhxStorage;

    /**
     * Tracks the async storage tasks by type, so that onResult can drop them and onDestroy can
     * cancel any still running.
     */
    private TaskTracker mTaskTracker = new TaskTracker(2);

    public MainActivity() {
        mBackHandlers = new ArrayList<>();
    }

    public void addBackHandler(BackHandler h) {
        // Null handlers and handlers already in the list are ignored, so a fragment that registers
        // twice is asked only once.
        if (h != null && !mBackHandlers.contains(h)) {
            mBackHandlers.add(h);
        }
    }

    public void removeBackHandler(BackHandler h) {
        if (h != null) {
            mBackHandlers.remove(h);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mWhxStorage = WhxStorage.getInstance();
        mLocation = mWhxStorage.getCurrentLocation();

        PgyUpdateManager.register(this);
        if (!sLocaitonChangeAsked) {
            mLocationHelper = LocationHelper.getInstance();
            mLocationHelper.addOnLocationChangedListener(this);
            mLocationHelper.refreshLocation();
        }

        // After re-creation the fragment manager restores the fragment it already had, so
        // FragmentEntry is added only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragmentMainContent, new FragmentEntry())
                    .commit();
        }
        showChangeLogIfNeed();

        test();
    }

    private void test() {
        String test = "来了";

        try {
            new String(test.getBytes(), "UTF-8");

            JSONObject json = new JSONObject();
            json.put("test", test);
            Log.d(":", "t: " + json);
            Log.d(":", "t: " + gbEncoding(json.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String gbEncoding(final String gbString) {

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

    public void initPage() {

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTaskTracker.cancelAllTrackedTask();
        if (mLocationHelper != null) {
            mLocationHelper.removeOnLocationChangedListener(this);
        }
        PgyUpdateManager.unregister();
    }

    @Override
    public void onResult(int type, RunAndReplyTask.Result<?, ?> rst) {
        // The task has finished, so it is untracked before its result is used.
        mTaskTracker.untrackTask(type);
        switch (type) {
            case TASK_SHOULD_SHOW_CHANGE_LOG: {
                boolean show = (Boolean) rst.okRst;
                didGetShouldShowChangeLog(show);
            }
            break;
            default:
                break;
        }
    }

    private void showChangeLogIfNeed() {
        Task task = mWhxStorage.shouldShowChangeLogAsync(TASK_SHOULD_SHOW_CHANGE_LOG, this);
        mTaskTracker.trackTask(TASK_SHOULD_SHOW_CHANGE_LOG, task);
    }

    private void didGetShouldShowChangeLog(boolean show) {
        if (show && !this.isFinishing()) {
            // Stores false first, so the change log is not offered again on a later start.
            mWhxStorage.applyshouldShowChangeLogAsync(false, 0, null);
            new DialogChangeLog(this).show();
        }
    }

    public void jumpNewFragment(Fragment newFragment, String fragmentName) {
        // Adding the transaction to the back stack makes the back button return to the fragment
        // being replaced.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentMainContent, newFragment)
                .addToBackStack(fragmentName)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    @Override
    public void onApiError(int type, ApiBase<?> api, ApiBase.ErrorInfo error) {
        Log.e("", "", error);
    }

    @Override
    public void onApiSucceed(int type, ApiBase<?> api, Object result) {
        Log.e("", "" + result);
    }

    @Override
    public void onLocationChanged(String province, String city, String district) {
        Log.d("", "onLocationChanged() called with " + "province = [" + province + "], city = [" + city + "], district = [" + district + "] " + this.mLocation);
        // 根据当前城市和上一次城市修改
        if (!sLocaitonChangeAsked && mLocation != null && this.mLocation.city != null && !this.mLocation.city.equals(city)) {
            this.mLocatedCity = findCity(city);
            // If the city is not in storage's list, nothing happens and the flag stays false, so a
            // later location fix can still ask.
            if (mLocatedCity != null) {
                String message = getString(R.string.home_location_changed, this.mLocation.city, city);
                Log.d("", "onLocationChanged " + message);
                DialogFragment queryDialog = QueryDialog.newInstance(message, getString(R.string.home_location_changed_title), this);
                // A fix can arrive after the state was saved (app in the background); the dialog
                // is added all the same and shows when the user comes back.
                getSupportFragmentManager().beginTransaction().add(queryDialog, "QueryDialog").commitAllowingStateLoss();
                sLocaitonChangeAsked = true;
            }
        }
    }

    /**
     * Exact name match against storage's city list. Returns null for an empty name, a missing list
     * or no match.
     */
    private City findCity(String city) {
        List<City> cityList = mWhxStorage.getAllCitys();
        if (cityList != null && !TextUtils.isEmpty(city)) {
            for (City c : cityList) {
                if (c.name.equals(city))
                    return c;
            }
            return null;
        }

        return null;
    }

    @Override
    public void onQuery(boolean isOk) {
        // mLocatedCity was set in onLocationChanged before the dialog was shown. On confirmation
        // the district is cleared (id -1) because it belonged to the old city, and the location is
        // saved before listeners are told that the city changed.
        if (isOk) {
            // 修改城市
            mLocation.city = mLocatedCity.name;
            mLocation.cityId = mLocatedCity.id;
            mLocation.district = null;
            mLocation.districtId = -1;
            mWhxStorage.setCurrentLocation(mLocation);
            CityChangeUtil.getInstance().notifyCityChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Handlers are asked in the order they were added. The first that returns true takes the
        // press; if none does, the default back behavior runs.
        if (!mBackHandlers.isEmpty()) {
            for (BackHandler h : mBackHandlers) {
                if (h.handleBack()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    public interface BackHandler {
        boolean handleBack();
    }
}
