/*
 * Reads display facts from an Activity: the default display's size, written into the caller's
 * Point, and the display density scale.
 */
package com.mic.utilities;

import android.app.Activity;
import android.graphics.Point;

public class sysUtility {
	public static void getDeviceSize(Activity activity, Point size) {
		activity.getWindowManager().getDefaultDisplay().getSize(size);
	}

	public static float getDensity(Activity activity) {
		return activity.getResources().getDisplayMetrics().density;
	}
}
