/*
 * Reads locale, build, screen, location, network, WiFi and telephony details through Android
 * system services; nearly every getter turns a thrown error or missing permission into an empty
 * string, zero or "unknow" instead of propagating it. collectIdentifiers fills the static
 * identifier fields and derives uniqueId from them. getDeviceIdentifier runs that collection
 * lazily, only while uniqueId is null or empty. The static fields are shared state that persists
 * between calls.
 */
package net.youmi.toolkit.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.TimeZone;

class DeviceInfo {

	private static String deviceId = "";

	private static String subscriberId = "";

	private static String hardwareId = "";

	private static String fallbackId = "";

	private static String extraSeed = "";

	private static String uniqueId;
	private static boolean isEmulator;

	protected static String getLocaleString() {

		String localeString = null;

		if (localeString == null) {
			Locale defLocale = Locale.getDefault();
			localeString = String.format("", defLocale.getLanguage(), defLocale.getCountry());
		}

		return localeString;
	}

	protected static String getCountry() {
		return Locale.getDefault().getCountry();
	}

	protected static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	protected static String getDevice() {
		return Build.DEVICE;
	}

	protected static String getBoard() {
		return Build.BOARD;
	}

	protected static String getModel(Context context) {
		return Build.MODEL;
	}

	protected static String getBrand() {
		return Build.BRAND;
	}

	/**
	 * The field is read by reflection, so a platform without MANUFACTURER makes getField throw
	 * into the catch and the method returns "".
	 */
	protected static String getManufacturer(Context context) {

		String manufacturer = "";

		try {
			Field field = Build.class.getField("MANUFACTURER");
			if (field != null) {
				manufacturer = field.get(Build.class).toString().trim();
			}

		} catch (Throwable ignored) {}

		return manufacturer;
	}

	protected static String getOsVersion() {
		return "android " + Build.VERSION.RELEASE;
	}

	/**
	 * Appends one character computed from the whole string. An even index doubles the char's value
	 * and adds its high part (>> 6) plus its low six bits: a value of 40 doubles to 80, adding 1 +
	 * 16 = 17. An odd index adds the value squared: 5 adds 25. The sum is cut to six bits; zero
	 * appends '0', otherwise the char for 64 minus the sum, so a sum of 42 appends toChar(22).
	 */
	private static String appendCheckDigit(String value) {

		String retValue = value;
		try {
			int check = 0;
			for (int index = 0; index < value.length(); index++) {

				char c = value.charAt(index);

				if (index % 2 == 0) {
					int right = (CharValues.toValue(c) * 2) & 0x3F;
					int left = (CharValues.toValue(c) * 2) >> 6;
					check += left + right;
				}
				else {
					int v = CharValues.toValue(c);
					check += v * v;
				}
			}

			check &= 0x3F;
			if (check == 0) {
				retValue = retValue + "0";
			}
			else {
				retValue = retValue + Character.toString(CharValues.toChar(0x40 - check));
			}

		} catch (Throwable ignored) {}

		return retValue;
	}

	protected static int getScreenWidth(Activity activity) {

		return ScreenMetrics.forActivity(activity).width();

	}

	protected static int getScreenHeight(Activity activity) {

		return ScreenMetrics.forActivity(activity).height();

	}

	protected static float getScreenDensity(Activity activity) {

		return ScreenMetrics.forActivity(activity).density();

	}

	/** 需要同时具有粗略和精确定位权限, 否则返回0 */
	protected static double getLatitude(Context context) {

		if (PermissionChecker.hasCoarseLocationPermission(context)
				&& PermissionChecker.hasFineLocationPermission(context)) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				return location.getLatitude();
			}
		}

		return 0.0;

	}

	/** 需要同时具有粗略和精确定位权限, 否则返回0 */
	protected static double getLongitude(Context context) {

		if (PermissionChecker.hasCoarseLocationPermission(context)
				&& PermissionChecker.hasFineLocationPermission(context)) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				return location.getLongitude();
			}
		}

		return 0.0;

	}

	protected static String getNetworkOperatorName(Context context) {

		try {
			return textOf(telephony(context).getNetworkOperatorName());
		} catch (Throwable ignored) {}

		return "";

	}

	protected static int getMetaDataInt(Context context) {

		int retInt = 0;

		try {

			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);

			retInt = appInfo.metaData.getInt("");

		} catch (Throwable t) {

			t.printStackTrace();
		}

		return retInt;

	}

	/**
	 * "Unknow" comes back when the lookup throws, including when the app has no meta-data bundle.
	 * If the bundle exists but lacks the key, Bundle.getString returns null.
	 */
	protected static String getChannelDescription(Context context) {

		String channelDescription = "Unknow";

		try {

			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);

			channelDescription = appInfo.metaData.getString("YOUMI_CHANNEL_DESCRIPTION");

		} catch (Throwable t) {
			t.printStackTrace();
		}

		return channelDescription;

	}

	/*
	 * 针对模拟器的检测
	 */
	protected static boolean checkEmulator() {

		boolean isEmulator = true;

		try {
			// All three build values must match; any one differing falls through to the model
			// test.
			if ("unknown".equals(Build.BOARD) && "generic".equals(Build.DEVICE) && "generic".equals(Build.BRAND)) {
				return true;
			}
		} catch (Throwable ignored) {}

		try {
			String deviceModel = Build.MODEL;
			if (deviceModel != null) {
				// Model is trimmed and lowercased before comparing, so " SDK " also counts.
				deviceModel = deviceModel.trim().toLowerCase();
				if (deviceModel.equals("sdk")) {
					return true;
				}
				if (deviceModel.equals("google_sdk")) {
					return true;
				}
			}

			isEmulator = false;

		} catch (Throwable ignored) {}

		return isEmulator;
	}

	static String getManufacturerOrBrand() {

		String manufacturer = null;
		try {

			Field field = Build.class.getField("MANUFACTURER");
			if (field != null) {
				manufacturer = field.get(Build.class).toString().trim();
			}

		} catch (Throwable ignored) {}

		// Null only when reflection failed, since a successful read already holds a trimmed
		// string.
		if (manufacturer == null) {
			manufacturer = Build.BRAND;
		}

		return manufacturer;
	}

	static String getModelName() {

		return Build.MODEL;
	}

	/**
	 * Slots are only overwritten when a read returns non-null. A later call therefore keeps the
	 * earlier subscriberId or deviceId if the new read yields null.
	 */
	protected static void collectIdentifiers(Context context) {

		boolean needFallbackId = false;

		TelephonyManager telephonyManager = null;

		try {
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		} catch (Throwable ignored) {}

		if (telephonyManager != null) {

			// 获取imsi
			try {

				String imsi = telephonyManager.getSubscriberId();
				if (imsi != null) {
					subscriberId = imsi;
					subscriberId = subscriberId.trim();
					subscriberId = subscriberId.toLowerCase();
				}

			} catch (Throwable ignored) {}

			// 获取imei
			try {

				String imei = telephonyManager.getDeviceId();
				if (imei != null) {

					deviceId = imei;

					if (deviceId != null) {

						// Normalizes the raw id: " MEID: A0-00 " trims to "MEID: A0-00", loses
						// spaces to "MEID:A0-00", loses dashes to "MEID:A000", drops the prefix to
						// "A000" and ends as "a000".
						deviceId = deviceId.trim();

						if (deviceId.indexOf(" ") > -1) {
							deviceId = deviceId.replace(" ", "");
						}

						if (deviceId.indexOf("-") > -1) {
							deviceId = deviceId.replace("-", "");
						}

						if (deviceId.indexOf("\n") > -1) {
							deviceId = deviceId.replace("\n", "");
						}

						final String MEID = "MEID:";

						int pos = deviceId.indexOf(MEID);
						if (pos > -1) {
							deviceId = deviceId.substring(pos + MEID.length());
						}

						deviceId = deviceId.trim();
						deviceId = deviceId.toLowerCase();

					}

				}

			} catch (Throwable ignored) {}
		}

		// An empty id counts as missing, the same as null.
		boolean deviceIdMissing;

		if (deviceId == null) {
			deviceId = "";
			deviceIdMissing = true;
		}
		else {
			deviceIdMissing = (deviceId.length() == 0);
		}

		boolean subscriberIdMissing;

		if (subscriberId == null) {
			subscriberId = "";
			subscriberIdMissing = true;
		}
		else {
			subscriberIdMissing = (subscriberId.length() == 0);
		}

		boolean needHardwareId = false;

		// 如果imei和imsi都丢失, 通过android id获取设备标识
		if (deviceIdMissing && subscriberIdMissing) {

			try {
				hardwareId = getAndroidId(context);

				if (hardwareId.length() == 0) {
					needHardwareId = true;
				}
				else {
					needHardwareId = false;
				}
			} catch (Throwable e) {}
		}

		// android id不可用时, 通过mac地址获取设备标识
		if (needHardwareId) {
			try {
				hardwareId = getMacAddress(context);

				if (hardwareId.length() == 0) {
					needFallbackId = true;
				}
				else {
					needFallbackId = false;
				}
			} catch (Throwable e) {}
		}

		// 如果android id和mac地址都不可用, 生成fallback id
		if (needFallbackId) {

			// The fallback hash mixes a random string and the current time, so each run down this
			// branch yields a different uniqueId.
			String fallbackId = generateFallbackId(context);

			// Takes the 18 characters at positions 7 to 24, so the hash must be at least 25
			// characters long or substring throws.
			uniqueId = fallbackId.substring(7, 7 + 18);

			uniqueId = CharValues.encode(uniqueId);

			uniqueId = appendCheckDigit(uniqueId);

		}
		else {

			// When the telephony ids exist, this input is stable across calls, so the same device
			// gives the same uniqueId.
			String md5 = Md5Helper.md5(deviceId + subscriberId + hardwareId + extraSeed);

			uniqueId = md5.substring(7, 7 + 18);

			uniqueId = CharValues.encode(uniqueId);

			uniqueId = appendCheckDigit(uniqueId);

		}

		// Stored in the static flag alongside the identifiers.
		isEmulator = checkEmulator();
	}

	static String getAndroidId(Context context) {
		return readAndroidId(context);
	}

	static String getOsVersionString() {
		return "android " + Build.VERSION.RELEASE;
	}

	protected static String getDeviceId(Context context) {

		try {
			return textOf(telephony(context).getDeviceId());
		} catch (Throwable ignored) {}

		return "";

	}

	/** 读取WiFi MAC地址(去掉冒号), 无权限或失败时返回空串 */
	static String getMacAddress(Context context) {

		try {
			if (PermissionChecker.hasWifiStatePermission(context)) {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifiManager.getConnectionInfo();
				String macAddress = info.getMacAddress();

				if (macAddress != null) {
					macAddress = macAddress.trim();
					macAddress = macAddress.replace(":", "");

					return macAddress;

				}
			}
		} catch (Throwable ignored) {}

		return "";

	}

	protected static String getSubscriberId(Context context) {

		try {
			return textOf(telephony(context).getSubscriberId());
		} catch (Throwable ignored) {}

		return "";

	}

	static void initDeviceIdentifier(Context context) {

		collectIdentifiers(context);

	}

	static String getDeviceIdentifier(Context context) {

		if ((uniqueId == null) || uniqueId.equals("")) {

			initDeviceIdentifier(context);

		}

		return uniqueId;

	}

	/**
	 * Returns the cached value without collecting; it stays "" unless collection ran with both
	 * telephony ids missing.
	 */
	static String getHardwareId(Context context) {
		return hardwareId;
	}

	protected static String generateFallbackId(Context context) {
		String fallbackId = null;

		try {

			if (fallbackId == null) {

				String manufacturer = getManufacturerOrBrand();
				String modelName = getModelName();
				String randomNumber = RandomStrings.randomString(Integer.MAX_VALUE);
				String currentTimeMillis = String.valueOf(System.currentTimeMillis());
				String osVersionString = getOsVersionString();

				fallbackId = Md5Helper.md5(manufacturer + modelName + randomNumber + currentTimeMillis
						+ osVersionString + extraSeed);

			}

			// Reached with null only if Md5Helper.md5 itself returned null above; any throw goes
			// to the catch, which hashes just the model.
			if (fallbackId == null) {
				fallbackId = Md5Helper.md5(Build.MODEL);
			}
		} catch (Throwable ignored) {
			fallbackId = Md5Helper.md5(Build.MODEL);
		}

		return fallbackId;

	}

	static String readAndroidId(Context context) {

		try {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			if (androidId != null) {
				androidId = androidId.trim();

				return androidId;

			}

		} catch (Throwable ignored) {}

		return "";

	}

	protected static String getNetworkTypeName(Context context) {

		try {

			// Without the WiFi-state permission the type is never read and "unknow" comes back.
			if (!PermissionChecker.hasWifiStatePermission(context)) {
				return "unknow";
			}

			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();

			if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
				return "unknow";
			}

			// 0: "mobile";
			// 1: "wifi";
			// 2: "mobile_mms";
			// 3: "mobile_supl";
			// 4: "mobile_dun";
			// 5: "mobile_hipri";
			// 6: "wimax";

			int nType = activeNetworkInfo.getType();

			// For mobile, the network's extra info is trimmed, lowercased and cut to 10
			// characters: "Internet.Provider" becomes "internet.p". Any non-mobile type, including
			// wimax, reports "wifi".
			if (nType == ConnectivityManager.TYPE_MOBILE) {

				String typeString = activeNetworkInfo.getExtraInfo();

				if (typeString == null) {
					return "unknow";
				}

				typeString = typeString.trim();
				typeString = typeString.toLowerCase();

				if (typeString.length() > 10) {
					typeString = typeString.substring(0, 10);
				}

				return typeString;
			}

			return "wifi";

		} catch (Throwable ignored) {}

		return "unknow";

	}

	/** 读取连接的WiFi的BSSID, 无权限或失败时返回空串 */
	static String getBssid(Context context) {

		try {
			if (PermissionChecker.hasWifiStatePermission(context)) {
				return textOf(wifiInfo(context).getBSSID());
			}
		} catch (Throwable ignored) {}

		return "";

	}

	/** 读取连接的WiFi的名字, 无权限或失败时返回空串 */
	static String getSsid(Context context) {

		try {
			if (PermissionChecker.hasWifiStatePermission(context)) {
				return textOf(wifiInfo(context).getSSID());
			}
		} catch (Throwable ignored) {}

		return "";

	}

	/** 读取基站id(GSM), 无权限或失败时返回空串 */
	static String getCellId(Context context) {

		try {
			// A non-GSM cell location fails the cast and a null location throws on getCid; both
			// are caught and give "".
			return String.valueOf(((GsmCellLocation) telephony(context).getCellLocation()).getCid());
		} catch (Throwable ignored) {}

		return "";

	}

	/** 读取位置区码(GSM), 无权限或失败时返回空串 */
	static String getLac(Context context) {

		try {
			return String.valueOf(((GsmCellLocation) telephony(context).getCellLocation()).getLac());
		} catch (Throwable ignored) {}

		return "";

	}

	/** 读取当前移动网络的接入点名称, 非移动网络或失败时返回空串 */
	static String getApn(Context context) {

		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();

			// Extra info is only reported for a mobile network; WiFi or no active network returns
			// "".
			if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				return textOf(activeNetworkInfo.getExtraInfo());
			}
		} catch (Throwable ignored) {}

		return "";

	}

	static String getTimeZone(Context context) {
		return TimeZone.getDefault().getID();
	}

	/** 读取SIM卡序列号, 无权限或失败时返回空串 */
	static String getSimSerial(Context context) {

		try {
			return textOf(telephony(context).getSimSerialNumber());
		} catch (Throwable ignored) {}

		return "";

	}

	/** 读取设备软件版本号, 无权限或失败时返回空串 */
	static String getSoftwareVersion(Context context) {

		try {
			return textOf(telephony(context).getDeviceSoftwareVersion());
		} catch (Throwable ignored) {}

		return "";

	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static WifiInfo wifiInfo(Context context) {
		return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
	}

	/**
	 * Null becomes "" and other values are trimmed, giving the getters their empty-string
	 * convention.
	 */
	private static String textOf(String value) {
		return value == null ? "" : value.trim();
	}

}
