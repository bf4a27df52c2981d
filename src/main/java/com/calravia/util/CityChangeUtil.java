/*
 * A single process-wide registry for city-change listeners. Any code that changes the city calls
 * notifyCityChanged, which calls each registered listener in the order it was added.
 */
package com.calravia.util;

import java.util.ArrayList;
import java.util.List;

public class CityChangeUtil {
	private List<CityChangeListener> mCityChangeListeners;
	private static CityChangeUtil sSelf = new CityChangeUtil();
	private CityChangeUtil(){
		mCityChangeListeners = new ArrayList<>();
	};
	public static CityChangeUtil getInstance(){
		return sSelf;
	}
	
	public void addCityChangeListener(CityChangeListener l){
		// Duplicates are ignored, so each listener is called at most once per notification.
		if(l != null && !mCityChangeListeners.contains(l)){
			mCityChangeListeners.add(l);
		}
	}
	
	public void removeCityChangeListener(CityChangeListener l){
		if(l != null && mCityChangeListeners.contains(l)){
			mCityChangeListeners.remove(l);
		}
	}
	
	public void notifyCityChanged(){
		for(CityChangeListener l : mCityChangeListeners){
			l.onCityChanged();
		}
	}
	
	public interface CityChangeListener{
		public void onCityChanged();
	}
}
