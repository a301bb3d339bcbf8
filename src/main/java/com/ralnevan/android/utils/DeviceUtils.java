/*
 * Answers layout questions about the screen of the activity kept in ActivityStorage: whether it is
 * wider than it is tall, and whether three quarters of it, measured in density-independent pixels,
 * can hold the large dialog size from BaseDialog. Both methods return false when no activity is
 * stored yet.
 */
package com.ralnevan.android.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.jp.BaseDialog;

/**
 * A class that contains static helper functions to measure Android device sizes and layout information.
 * 
 */
public final class DeviceUtils {

	/**
	 * @return true if screen is in landscape mode, false if the screen is straight up.
	 */
	public static boolean isLandscape() {
		Activity currentActivity = null;
		
		if (ActivityStorage.getInstance() != null) {
			currentActivity = ActivityStorage.getInstance().getActivity();
		}
		
		// There is currently no activity object so we're not running on screen yet, default to portrait mode.
		if (currentActivity == null) {
			return false;
		}
		
		Display display = currentActivity.getWindowManager().getDefaultDisplay();
	    // A square screen counts as portrait, because only a strictly larger width returns true.
	    return display.getWidth() > display.getHeight();
	}
	
	/**
	 * @return true if 75% of the screen size in dp is at least the large frame size.
	 */
	public static boolean fitsScreen() {
		Activity currentActivity = null;
		
		if (ActivityStorage.getInstance() != null) {
			currentActivity = ActivityStorage.getInstance().getActivity();
		}
		
		// There is currently no activity object so we're not running on screen yet, default to false.
		if (currentActivity == null) {
			return false;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Dividing pixels by density gives dp: 1080 by 1920 px at density 3 becomes 360 by 640 dp.
		float heightInDp = (float)metrics.heightPixels / metrics.density;
		float widthInDp = (float)metrics.widthPixels / metrics.density;
		float[] requiredSizes = BaseDialog.getLargeSizes();
		
		float requiredHeight;
		float requiredWidth;
		
		// The first large size is always checked against whichever screen side is shorter, and the
		// second against the longer side, so the test works in either orientation; on a square
		// screen the height gets the first size.
		if (heightInDp > widthInDp) {
			requiredWidth = requiredSizes[0];
			requiredHeight = requiredSizes[1];
		} else {
			requiredWidth = requiredSizes[1];
			requiredHeight = requiredSizes[0];
		}
		
		// Continuing the example, the dialog fits when 480 is at least the required height and 270
		// is at least the required width.
		if ((heightInDp * 0.75F >= requiredHeight) && 
			(widthInDp * 0.75F >= requiredWidth)) {
			return true;
		} else { 
			return false;
		}
	}

	/* The names the dialogs use for fitsScreen when they pick the tablet layout. */
	public static boolean isTablet() {
		return fitsScreen();
	}

	public static boolean isLargeScreen() {
		return fitsScreen();
	}
	
}
