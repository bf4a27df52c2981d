/*
 * Keeps app-wide local state in a private SharedPreferences file, with in-memory caches for the
 * user info, current location and city list. Preference access for the change-log flag and the
 * last location must run on the DB message loop. Each of those methods has an Async twin that
 * packs a task type and parameter into a RunAndReplyTask and posts it to that loop, and
 * onHandleTaskInner dispatches the type back to the matching synchronous method. The other getters
 * and setters run on whatever thread calls them, reading lazily from preferences on first use and
 * caching the parsed result. A SQLiteOpenHelper is created with the storage but defines no tables.
 */
package com.calravia.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import ashy.earl.data.BaseModel;
import ashy.earl.task.MessageLoop;
import ashy.earl.task.RunAndReplyTask;
import ashy.earl.task.TaskManager;

import com.calravia.ui.WhxApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local storage.
 */
public class WhxStorage {
    /**
     * Single shared instance; volatile so the unlocked fast path in getInstance sees a fully
     * constructed object.
     */
    private static volatile WhxStorage sSelf;
    /**
     * Double-checked locking: the first read skips the lock once the instance exists, and the
     * second check inside the lock stops two racing first callers from building two instances.
     */
    public static WhxStorage getInstance() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (WhxStorage.class) {
            if (sSelf == null) {
                sSelf = new WhxStorage();
            }
            return sSelf;
        }
    }

    private static final String TAG = "WhxStorage";

    //For preference.
    private static final String KEY_SHOULD_SHOW_CHANGE_LOG = "ShouldShowChangeLog";
    private static final String KEY_USER_INFO = "UserINfo";
    private static final String KEY_LAST_LOC = "LastLocation";

    /**
     * Task type codes understood by onHandleTaskInner; each async method posts one of them, and
     * any other value makes the handler throw.
     */
    private static final int TASK_SHOULD_SHOW_CHANGE_LOG = 1;
    private static final int TASK_APPLY_SHOULD_SHOW_CHANGE_LOG = 2;
    private static final int TASK_SAVE_USER_INFO = 3;
    private static final int TASK_GET_LAST_LOC = 4;
    private static final int TASK_SAVE_LAST_LOC = 5;

    private static final int TASK_END = 999999;

    /**
     * Callback that RunAndReplyTask invokes with the posted type and params; it only forwards to
     * onHandleTaskInner, so all dispatch lives in one switch.
     */
    private RunAndReplyTask.TaskHandler
            mInnerTaskHandler = new RunAndReplyTask.TaskHandler() {
        @Override
        public RunAndReplyTask.Result<?, ?> onHandleTask(int type, Object params)
                throws Throwable {
            return onHandleTaskInner(type, params);
        }
    };

    /**
     * Caches filled by getUserInfo, getCurrentLocation and getAllCitys and replaced by their
     * setters; null means not loaded yet or, for the city list, cleared.
     */
    private UserInfo mUserInfo;
    private Location mCurrentLocation;
    private List<City> mAllCities;
    /**
     * Read during field initialisation, before the constructor body runs, so the application
     * object must exist when getInstance is first called.
     */
    private Context mAppContext = WhxApplication.getApp();
    private InnerDb mInnerDb;
    private SharedPreferences mPreferences;
    private MessageLoop mDbLoop; //The loop will be used to sync access on Db.

    private WhxStorage() {
        mInnerDb = new InnerDb(mAppContext);
        // The guarded methods compare the current loop with this one, so every call they make has
        // to arrive through this loop.
        mDbLoop = TaskManager.getInstance().obtainMessageLoop(TaskManager.Intent.DB);
        // MODE_PRIVATE keeps the file to this app; the file name is the TAG string.
        mPreferences = mAppContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private RunAndReplyTask.Result<?, ?> onHandleTaskInner(int type, Object params) throws Throwable {
        RunAndReplyTask.Result rst = null;
        switch (type) {
            case TASK_SHOULD_SHOW_CHANGE_LOG:        {
                rst = RunAndReplyTask.Result.newOk(shouldShowChangeLog());
            } break;
            case TASK_APPLY_SHOULD_SHOW_CHANGE_LOG: {
                // params arrives boxed from applyshouldShowChangeLogAsync; unboxing here needs it
                // to be non-null.
                applyshouldShowChangeLog((Boolean) params);
                rst = RunAndReplyTask.Result.newOk(null);
            } break;
            case TASK_SAVE_USER_INFO: {
                saveUserInfo((UserInfo) params);
                rst = RunAndReplyTask.Result.newOk(null);
            } break;
            case TASK_GET_LAST_LOC: {
                rst = RunAndReplyTask.Result.newOk(getLastLocation());
            } break;
            case TASK_SAVE_LAST_LOC: {
                saveLastLocation((String) params);
                rst = RunAndReplyTask.Result.newOk(null);
            } break;
            default:
                throw new IllegalAccessError("Unhandled type:" + type);
        }
        return rst;
    }

    /**
     * Must be called on db loop.
     */
    private void throwIfNotDbLoop() {
        // Identity check against the loop captured at construction; the guarded methods call it
        // first, so a call from the wrong thread fails before touching preferences.
        if (MessageLoop.current() != mDbLoop) {
            throw new IllegalAccessError(
                    "This method can only be access in db loop, current is: "
                        + Thread.currentThread());
        }
    }

    private RunAndReplyTask async(
            int taskType, Object params, int replyType, RunAndReplyTask.ResultHandler resultHandler) {
        // MessageLoop.current() is read on the caller's thread before posting, so the task records
        // the loop that asked for the work along with replyType and resultHandler.
        RunAndReplyTask task = new RunAndReplyTask(taskType, params, mInnerTaskHandler, replyType, resultHandler, MessageLoop.current());
        mDbLoop.postTask(task);
        return task;
    }

    /**
     * @return True if should show change log dialog.
     */
    public boolean shouldShowChangeLog() {
        throwIfNotDbLoop();
        // Defaults to true, so the flag reads as "show" until applyshouldShowChangeLog stores
        // false.
        return mPreferences.getBoolean(KEY_SHOULD_SHOW_CHANGE_LOG, true);
    }

    public RunAndReplyTask shouldShowChangeLogAsync(
            int replyType, RunAndReplyTask.ResultHandler resultHandler) {
        return async(
                TASK_SHOULD_SHOW_CHANGE_LOG, null, replyType, resultHandler);
    }

    /**
     * Apply whether show change log dialog.
     * @param show Apply true if change log should be shown.
     */
    public void applyshouldShowChangeLog(boolean show) {
        throwIfNotDbLoop();
        // commit writes synchronously on the DB loop's thread, so the value is on disk before this
        // task finishes.
        mPreferences.edit().putBoolean(KEY_SHOULD_SHOW_CHANGE_LOG, show).commit();
    }

    public RunAndReplyTask applyshouldShowChangeLogAsync(
            boolean show, int replyType, RunAndReplyTask.ResultHandler resultHandler) {
        return async(
                TASK_APPLY_SHOULD_SHOW_CHANGE_LOG, show, replyType, resultHandler);
    }

    /**
     * Updates the cache and stores the model as a JSON string. There is no loop check here, and
     * info must be non-null because toJson is called on it.
     */
    public void saveUserInfo(UserInfo info) {
        mUserInfo = info;
        mPreferences.edit().putString(KEY_USER_INFO, info.toJson().toString()).commit();
    }

    /**
     * Returns the cached user if there is one; otherwise parses the stored JSON into a fresh
     * UserInfo. With nothing stored, or with unparsable JSON, the result is a default UserInfo
     * that is still cached, so preferences are not read again until saveUserInfo replaces it.
     */
    public UserInfo getUserInfo() {
        UserInfo info;
        if (mUserInfo != null) {
            info = mUserInfo;
        } else {
            String infoStr = mPreferences.getString(KEY_USER_INFO, null);
            info = new UserInfo();
            if (infoStr != null) {
                try {
                    info.parseFromJson(new JSONObject(infoStr));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mUserInfo = info;
        }
        return info;
    }

    /**
     * A UserInfo whose userId is 0 or negative counts as logged out.
     */
    public boolean isLogined() {
        UserInfo userInfo = getUserInfo();
        return userInfo != null && userInfo.userId > 0;
    }

    /**
     * Get last visited location.
     * @return Last visited location, or {@code null} if nothing stored.
     */
    public String getLastLocation() {
        throwIfNotDbLoop();
        return mPreferences.getString(KEY_LAST_LOC, null);
    }

    public RunAndReplyTask getLastLocationAsync(
            int replyType, RunAndReplyTask.ResultHandler resultHandler) {
        return async(TASK_GET_LAST_LOC, null, replyType, resultHandler);
    }

    /**
     * Storing null removes the key, after which getLastLocation returns null.
     */
    public void saveLastLocation(String location) {
        throwIfNotDbLoop();
        mPreferences.edit().putString(KEY_LAST_LOC, location).commit();
    }

    public RunAndReplyTask saveLastLocationAsync(
            String location, int replyType, RunAndReplyTask.ResultHandler resultHandler) {
        return async(TASK_SAVE_LAST_LOC, location, replyType, resultHandler);
    }

    /**
     * Loads lazily from the location key. A missing or empty value returns null without caching,
     * so the next call reads again. A JSON parse failure still caches the partly filled Location.
     */
    public Location getCurrentLocation() {
        if (mCurrentLocation == null) {
            String locationJson = mPreferences.getString("location", null);
            if (TextUtils.isEmpty(locationJson)) {
                return null;
            }
            mCurrentLocation = new Location();
            try {
                mCurrentLocation.parseFromJson(new JSONObject(locationJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mCurrentLocation;
    }

    /**
     * location must be non-null. apply updates preferences in memory at once and writes to disk in
     * the background.
     */
    public void setCurrentLocation(Location location) {
        this.mCurrentLocation = location;
        mPreferences.edit().putString("location", location.toJson().toString()).apply();
    }

    /**
     * Missing or empty stored text returns null. A parse failure leaves the cache null, so the
     * next call tries again; once parsed, the list is served from the cache.
     */
    public List<City> getAllCitys() {
        if (mAllCities == null) {
            String allCities = mPreferences.getString("allCities", null);
            if(TextUtils.isEmpty(allCities)) {
                return null;
            }
            try {
                mAllCities = BaseModel.parseListFromJson(new JSONArray(allCities), City.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mAllCities;
    }

    /**
     * 设置全局城市列表
     */
    public void setCities(List<City> cities) {
        this.mAllCities = cities;
        // null removes the key, so getAllCitys returns null. Otherwise each City is serialized
        // with toJson into one JSON array string, and the cache holds the caller's list object
        // itself.
        if (cities == null) {
            mPreferences.edit().putString("allCities", null).apply();
        } else {
            JSONArray jsonArray = new JSONArray();
            for (City c : cities) {
                jsonArray.put(c.toJson());
            }
            mPreferences.edit().putString("allCities", jsonArray.toString()).apply();
        }
    }


    /**
     * History is one string with entries joined by ##, so a##b splits into [a, b]. It is not
     * cached, so each call rebuilds the list, and it returns null when nothing is stored.
     */
    public List<String> getSearchHistory() {
        String history = mPreferences.getString("searchHistory", null);
        if (history == null) {
            return null;
        }
        String[] hs = history.split("##");
        List<String> strings = new ArrayList<>(hs.length);
        for (String h : hs) {
            strings.add(h);
        }
        return strings;
    }

    /**
     * A null or empty list removes the key. Otherwise each entry is followed by ## and the final
     * two characters are cut: [a, b] builds a##b## and then a##b. An entry that itself contains ##
     * reads back as two entries.
     */
    public void setSearchHistory(List<String> history) {
        if (history == null || history.isEmpty()) {
            mPreferences.edit().putString("searchHistory", null).apply();
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String h : history) {
            sb.append(h).append("##");
        }
        sb.delete(sb.length() -2, sb.length());
        mPreferences.edit().putString("searchHistory", sb.toString()).apply();
    }

    /**
     * Opens a database named after TAG at version 1; onCreate and onUpgrade do nothing, so it
     * creates no tables.
     */
    private class InnerDb extends SQLiteOpenHelper {
        private static final String DB_NAME = TAG;
        private static final int DB_VERSION = 1;

        public InnerDb(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
