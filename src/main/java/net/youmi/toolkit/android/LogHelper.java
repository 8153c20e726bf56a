/*
 * Writes debug lines under one tag. A null message prints as null, and any failure while logging
 * is swallowed.
 */
package net.youmi.toolkit.android;

import android.util.Log;

class LogHelper {

	private static final String TAG = "YoumiToolkit";

	static void debug(String message) {
		try {
			Log.d(TAG, String.valueOf(message));
		} catch (Throwable ignored) {}
	}

}
