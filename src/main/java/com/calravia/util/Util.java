/*
 * Provides two static phone helpers: one reads the SIM's line number through TelephonyManager, and
 * the other opens the dialer for a given number.
 */
package com.calravia.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

public class Util {

	/**
	 * The device's own number as the SIM reports it. Null when unknown or when the phone-state
	 * permission is not granted.
	 */
	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm == null ? null : tm.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * Opens the dialer with the number filled in; the user still presses call. The context may be
	 * the application, so the activity is started in a new task.
	 */
	public static void callPhone(Context context, String phone) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		// setFlags replaces any earlier flags. FLAG_ACTIVITY_NEW_TASK is required because
		// startActivity from a non-activity context throws without it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
