/*
 * Fragment navigation helpers that replace the fragmentMainContent container and record the change
 * on the back stack, plus a filter that sets image width in HTML.
 */
package com.calravia.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.huijifen.android.R;

public class UiUtils {

	public static void showSubFragment(Fragment from,Fragment newFragment){
		String tag = newFragment.getClass().getName();
		// Uses the fragment manager of from and tags the new fragment with its class name.
		from.getFragmentManager()
		  .beginTransaction()
		  .replace(R.id.fragmentMainContent, newFragment,newFragment.getClass().getName())
		  .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
		  .addToBackStack(tag)
		  .commit();
	}
	public static void showActivityFragment(Fragment from, Fragment newFragment){
		String tag = newFragment.getClass().getName();
		// Uses the activity's manager; the fragment gets no tag, and only the back-stack entry
		// carries the class name.
		from.getActivity()
		  .getSupportFragmentManager()
		  .beginTransaction()
		  .replace(R.id.fragmentMainContent, newFragment)
		  .addToBackStack(tag)
		  .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
		  .commit();
	}
	public static String preFilterWebcontent(String html){
		// For example, <img src=a> becomes <img width="100%" src=a>.
		return html ==null ? null : html.replaceAll("<img ", "<img width=\"100%\" ");
	}

}
