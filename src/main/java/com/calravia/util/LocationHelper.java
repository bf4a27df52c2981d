/*
 * Runs one-shot AMap location requests and caches the last province, city and district.
 * refreshLocation creates the proxy if needed and starts a request. The listener accepts only a
 * fix whose error code is 0 and passes it to setNewLocation, which notifies listeners only when
 * some part differs. It then stops and destroys the proxy, so the next refreshLocation builds a
 * new one.
 */
package com.calravia.util;

import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.calravia.ui.WhxApplication;

import java.util.ArrayList;
import java.util.List;

public class LocationHelper {
	private static LocationHelper sSelf;
	private LocationManagerProxy mLocationManagerProxy;
	private List<OnLocationChangedListener> mListeners;
	private LocationHelper(){
		mListeners = new ArrayList<OnLocationChangedListener>(2);
	}
	
	public static LocationHelper getInstance(){
		if(sSelf ==null){
			synchronized (LocationHelper.class) {
				if(sSelf ==null){
					sSelf = new LocationHelper();
				}
			}
		}
		return sSelf;
	}
	
	public void refreshLocation(){
		if (mLocationManagerProxy == null) {
			mLocationManagerProxy = LocationManagerProxy
					.getInstance((WhxApplication.getApp()));
		}
		// Updates end after the first successful fix, through stopLocation.
		mLocationManagerProxy.requestLocationData("lbs", -1, 15,
				aMapLocationListener);
	}

	private String mProvince;
	private String mCity;
	private String mDistrict;
	private AMapLocationListener aMapLocationListener = new AMapLocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location amapLocation) {
		}

		@Override
		public void onLocationChanged(AMapLocation aMapLocation) {
			// Null or failed readings are ignored and leave the request active.
			if(aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0){
                setNewLocation(aMapLocation.getProvince(), aMapLocation.getCity(), aMapLocation.getDistrict());
                stopLocation();
            }
		}

	};
	
	/**
	 * 停止定位，清空监听器
	 */
	private void stopLocation(){
		mLocationManagerProxy.removeUpdates(aMapLocationListener);
		mLocationManagerProxy.destroy();
		mLocationManagerProxy = null;
	}
	
	private void setNewLocation(String province, String city,String district){
		// A null cached part counts as a change, so the first fix always notifies. For example,
		// cached Guangdong/Shenzhen/Nanshan against a new Guangdong/Shenzhen/Futian differs only
		// in district and still notifies, while an identical fix does not.
		if(mProvince ==null || !mProvince.equals(province) ||
				mCity ==null || !mCity.equals(city) ||
				mDistrict==null || !mDistrict.equals(district)){
			mProvince = province;
			mCity = city;
			mDistrict = district;
			for(OnLocationChangedListener listener : mListeners){
				listener.onLocationChanged(province,city,district);
			}
		}
	}
	
	/**
	 * Null until the first successful fix.
	 */
	public String getLastProvince(){
		return mProvince;
	}
	
	public String getLastCity(){
		return mCity;
	}
	
	public String getLastDistrict(){
		return mDistrict;
	}
	
	public void addOnLocationChangedListener(OnLocationChangedListener listener){
		if(listener != null){
			// Unlike CityChangeUtil, duplicates are not filtered, so a listener added twice is
			// notified twice, and remove drops only one occurrence.
			mListeners.add(listener);
		}
	}
	
	public void removeOnLocationChangedListener(OnLocationChangedListener listener){
		if(listener != null){
			mListeners.remove(listener);
		}
	}
	
	public interface OnLocationChangedListener{
		public void onLocationChanged(String province, String city, String district);
	}
}
