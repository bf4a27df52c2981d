/*
 * Loads the bundled region list from the assets file regionData.txt and replaces the region table
 * with it. fillData reads the file line by line and splits each line on runs of whitespace.
 * genRegionInfo turns rows of 9 or 11 columns into RegionInfo objects, and fillData hands the
 * whole list to RegionDbHelper.createNewData in one call. Unparseable numbers become zero instead
 * of failing the load.
 */
package com.calravia.data;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RegionDbDataHelper {
    public RegionDbDataHelper() {
    }

    /**
     * Blocks the calling thread for both the file read and the database rewrite. An IOException is
     * printed and swallowed, and createNewData is then never reached, so the table keeps its old
     * rows.
     */
    public void fillData(Context context) {
        long st = SystemClock.elapsedRealtime();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("regionData.txt")));
            String line;
            List<RegionDbHelper.RegionInfo> regionInfos
                    = new ArrayList<RegionDbHelper.RegionInfo>();
            // Compiled once and reused for every line; a line with leading whitespace yields an
            // empty first column, which changes the count so the row is dropped.
            Pattern pattern = Pattern.compile("\\s+");
            while ((line = br.readLine()) != null) {
                RegionDbHelper.RegionInfo info = genRegionInfo(pattern.split(line));
                // Rows with any other column count come back null and are skipped silently.
                if (info != null) {
                    regionInfos.add(info);
                }
            }
            Log.d("RegionDbDataHelper", "read from assets count:"
                    + regionInfos.size() + ", use time: " + (SystemClock.elapsedRealtime() - st) + "ms");
            RegionDbHelper.getInstance(context).createNewData(
                    regionInfos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including when open() throws and br is still null.
            closeQuitly(br);
        }
    }

    /**
     * Both layouts share the first five columns: id, name, parent id, short name and level. The
     * 11-column layout adds city code and zip code before the merged name, so in 9-column rows
     * those two fields stay null.
     */
    private RegionDbHelper.RegionInfo genRegionInfo(String[] columns) {
        RegionDbHelper.RegionInfo regionInfo = null;
        if (columns != null && (columns.length == 9
                || columns.length == 11)) {
            regionInfo = new RegionDbHelper.RegionInfo();
            // Parsed as an int, so a value outside int range reads as 0.
            regionInfo.regionId = getIntOrZero(columns[0]);
            regionInfo.name = columns[1];
            regionInfo.parentId = getLongOrZero(columns[2]);
            regionInfo.shortName = columns[3];
            regionInfo.levelType = getIntOrZero(columns[4]);
            if (columns.length == 11) {
                regionInfo.cityCode = columns[5];
                regionInfo.zipCode = columns[6];
                regionInfo.mergerName = columns[7];
                regionInfo.lng = getFloatOrZero(columns[8]);
                regionInfo.lat = getFloatOrZero(columns[9]);
                regionInfo.pinyin = columns[10];
            } else {
                regionInfo.mergerName = columns[5];
                regionInfo.lng = getFloatOrZero(columns[6]);
                regionInfo.lat = getFloatOrZero(columns[7]);
                regionInfo.pinyin = columns[8];
            }
        }
        return regionInfo;
    }

    /**
     * Any text Integer.valueOf rejects, such as "" or "12a", yields 0, which cannot be told apart
     * from a real zero.
     */
    private static int getIntOrZero(String s) {
        int ret = 0;
        try {
            ret = Integer.valueOf(s);
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    private static long getLongOrZero(String s) {
        long ret = 0;
        try {
            ret = Long.valueOf(s);
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    private static float getFloatOrZero(String s) {
        float ret = 0;
        try {
            ret = Float.valueOf(s);
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    /**
     * Ignores a null argument and any IOException from close.
     */
    private static void closeQuitly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
        }
    }
}
