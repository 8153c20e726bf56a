/*
 * Checks fixed Android permission names through one private helper that treats only an explicit
 * denial as absent. Location, WiFi and telephony readers call these before touching guarded
 * services.
 */
package net.youmi.toolkit.android;

import android.content.Context;
import android.content.pm.PackageManager;

class PermissionChecker {

	protected static boolean hasInternetPermission(Context context) {
		return hasPermission(context, "android.permission.INTERNET");
	}

	/**
	 * Returns false only for PERMISSION_DENIED. If the check throws an Exception, the result is
	 * true, so an unknown outcome is treated as granted.
	 */
	private static boolean hasPermission(Context context, String permission) {
		try {
			int res = context.checkCallingOrSelfPermission(permission);
			if (res == PackageManager.PERMISSION_DENIED) {
				return false;
			}

		} catch (Exception ignored) {}

		return true;
	}

	protected static boolean hasReadPhoneStatePermission(Context context) {
		return hasPermission(context, "android.permission.READ_PHONE_STATE");
	}

	protected static boolean hasWifiStatePermission(Context context) {
		return hasPermission(context, "android.permission.ACCESS_WIFI_STATE");
	}

	protected static boolean hasVibratePermission(Context context) {
		return hasPermission(context, "android.permission.VIBRATE");
	}

	protected static boolean hasCoarseLocationPermission(Context context) {
		return hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
	}

	protected static boolean hasFineLocationPermission(Context context) {
		return hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
	}

	static boolean hasNetworkStatePermission(Context context) {
		return hasPermission(context, "android.permission.ACCESS_NETWORK_STATE");
	}

	static boolean hasExternalStoragePermission(Context context) {
		return hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
	}

}
