// Stand-in for the AMap location SDK's error holder: this machine has no location service, so
// the stand-in LocationManagerProxy reports fixes from a setting; 0 means the fix succeeded.
package com.amap.api.location;

public class AMapException {
    private final int mErrorCode;

    public AMapException(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
