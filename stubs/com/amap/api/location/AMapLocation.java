// Stand-in for the AMap location SDK's fix: this machine has no location device, so a fix is
// just the province/city/district that LocationManagerProxy was given.
package com.amap.api.location;

/**
 * Unlike the SDK's AMapLocation, which extends android.location.Location, this stub holds no
 * coordinates, only place names.
 */
public class AMapLocation {
    private final String mProvince;
    private final String mCity;
    private final String mDistrict;
    private final AMapException mException;

    public AMapLocation(String province, String city, String district, int errorCode) {
        mProvince = province;
        mCity = city;
        mDistrict = district;
        mException = new AMapException(errorCode);
    }

    public String getProvince() {
        return mProvince;
    }

    public String getCity() {
        return mCity;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public AMapException getAMapException() {
        return mException;
    }
}
