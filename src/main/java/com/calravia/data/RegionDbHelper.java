/*
 * Stores the region hierarchy in one SQLite table and answers lookups by level and parent. A
 * single shared instance from getInstance owns the database. createNewData replaces all rows from
 * a list, and getProvinces, getCitys and getAreas each query one level and rebuild RegionInfo
 * objects from cursor rows. RegionInfo serves as the row model, converting to ContentValues for
 * inserts and back from a cursor by column position, and as a Data item whose text is its name.
 */
package com.calravia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;

import com.jp.wheelview.Data;

import java.util.ArrayList;
import java.util.List;

public class RegionDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "RegionDbHelper";
    private static final String DB_NAME = "region";
    private static final int VERSION = 1;

    /**
     * Created lazily, once per process; only the Context passed on the first getInstance call is
     * kept.
     */
    private static RegionDbHelper sSelf;

    private RegionDbHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    /**
     * The unlocked first check skips the lock once the instance exists; the second check inside
     * the lock stops two racing first callers from each creating one.
     */
    public static RegionDbHelper getInstance(Context context) {
        if (sSelf != null) {
            return sSelf;
        }

        synchronized (RegionDbHelper.class) {
            if (sSelf == null) {
                sSelf = new RegionDbHelper(context);
            }
        }
        return sSelf;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order is part of the contract: the queries select all columns and
        // RegionInfo(Cursor) reads them by index 0 to 11, so adding or reordering a column shifts
        // every field. dbId is INTEGER PRIMARY KEY, so SQLite fills it when an insert omits it.
        db.execSQL("CREATE TABLE " + DB_NAME + "("
                + "dbId" + " INTEGER PRIMARY KEY,"
                + "regionId" + " INTEGER,"
                + "name" + " TEXT,"
                + "parentId" + " INTEGER,"
                + "shortName" + " TEXT,"
                + "levelType" + " INTEGER,"
                + "cityCode" + " TEXT,"
                + "zipCode" + " TEXT,"
                + "mergerName" + " TEXT,"
                + "lng" + " REAL,"
                + "lat" + " REAL,"
                + "pinyin" + " TEXT"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The delete and all inserts share one transaction: if anything throws before
     * setTransactionSuccessful, endTransaction rolls back and the previous rows remain.
     * SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing, so such a
     * row is left out without a rollback.
     */
    public void createNewData(List<RegionInfo> regionInfos) {
        long st = SystemClock.elapsedRealtime();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(DB_NAME, null, null);
            for (RegionInfo info : regionInfos) {
                db.insert(DB_NAME, null, info.genContentValues());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Logged after the transaction ends, so the time includes the commit or rollback.
            Log.d(TAG, "createNewData count:" + (regionInfos != null ? regionInfos.size() : 0)
                    + ", time: " + (SystemClock.elapsedRealtime() - st) + "ms");
        }
    }

    /**
     * Returns null, not an empty list, when no province rows exist; getCitys and getAreas do the
     * same, so callers must check for null.
     */
    public List<RegionInfo> getProvinces() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(DB_NAME, null,
                "levelType=?",
                new String[]{String.valueOf(RegionInfo.LEVEL_PROVINCE)},
                null, null, null);
        int count = cursor.getCount();
        if (count <= 0) {
            cursor.close();
            return null;
        }
        List<RegionInfo> regionInfos = new ArrayList<RegionInfo>(count);
        while (cursor.moveToNext()) {
            regionInfos.add(new RegionInfo(cursor));
        }
        cursor.close();
        return regionInfos;
    }

    /**
     * Matches rows at city level whose parentId equals the given id, the value the loader takes
     * from the third source column.
     */
    public List<RegionInfo> getCitys(long provinceId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(DB_NAME, null,
                "levelType=? AND parentId=?",
                new String[]{String.valueOf(RegionInfo.LEVEL_CITY),
                        String.valueOf(provinceId)},
                null, null, null);
        int count = cursor.getCount();
        if (count <= 0) {
            cursor.close();
            return null;
        }
        List<RegionInfo> regionInfos = new ArrayList<RegionInfo>(count);
        while (cursor.moveToNext()) {
            regionInfos.add(new RegionInfo(cursor));
        }
        cursor.close();
        return regionInfos;
    }

    /**
     * Same as getCitys one level down: area rows whose parentId equals cityId.
     */
    public List<RegionInfo> getAreas(long cityId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(DB_NAME, null,
                "levelType=? AND parentId=?",
                new String[]{String.valueOf(RegionInfo.LEVEL_AREA),
                        String.valueOf(cityId)},
                null, null, null);
        int count = cursor.getCount();
        if (count <= 0) {
            cursor.close();
            return null;
        }
        List<RegionInfo> regionInfos = new ArrayList<RegionInfo>(count);
        while (cursor.moveToNext()) {
            regionInfos.add(new RegionInfo(cursor));
        }
        cursor.close();
        return regionInfos;
    }

    /**
     * levelType values 0 to 3 run from country down to area; the loader fills them from the fifth
     * source column.
     */
    public static class RegionInfo extends Data{
        static final String TABLE_NAME = "region";
        public static final int LEVEL_COUNTRY = 0;
        public static final int LEVEL_PROVINCE = 1;
        public static final int LEVEL_CITY = 2;
        public static final int LEVEL_AREA = 3;

        public long dbId;
        public long regionId;
        public String name;
        public long parentId;
        public String shortName;
        public int levelType;
        public String cityCode;
        public String zipCode;
        public String mergerName;
        public float lng;
        public float lat;
        public String pinyin;

        public RegionInfo() {
        }

        /**
         * Relies on the cursor holding every column in table order, which the null projection in
         * the queries provides.
         */
        RegionInfo(Cursor c) {
            dbId = c.getLong(0);
            regionId = c.getLong(1);
            name = c.getString(2);
            parentId = c.getLong(3);
            shortName = c.getString(4);
            levelType = c.getInt(5);
            cityCode = c.getString(6);
            zipCode = c.getString(7);
            mergerName = c.getString(8);
            lng = c.getFloat(9);
            lat = c.getFloat(10);
            pinyin = c.getString(11);
        }

        /**
         * dbId is left out so each insert gets a fresh key from SQLite.
         */
        ContentValues genContentValues() {
            ContentValues cv = new ContentValues();
            cv.put("regionId", regionId);
            cv.put("name", name);
            cv.put("parentId", parentId);
            cv.put("shortName", shortName);
            cv.put("levelType", levelType);
            cv.put("cityCode", cityCode);
            cv.put("zipCode", zipCode);
            cv.put("mergerName", mergerName);
            cv.put("lng", lng);
            cv.put("lat", lat);
            cv.put("pinyin", pinyin);
            return cv;
        }

        /**
         * Consumers of Data get the full name rather than shortName.
         */
        @Override
        public String getText() {
            return name;
        }
    }
}
