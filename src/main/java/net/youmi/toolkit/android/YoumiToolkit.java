/*
 * Stores the app's id and secret in private preferences at init and reads them back. It also reads
 * device facts such as the operator code, channel id and icon hash for other toolkit code.
 */
package net.youmi.toolkit.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

/**
 * 工具包入口
 */
public class YoumiToolkit {

	private static final String PREFERENCE = "TOOLKIT_App_Preference";

	private static final String APP_ID = "appId";

	private static final String APP_SECRET = "appSecret";

	/**
	 * 初始化工具包: 保存应用的 id 和密钥, 后台注册设备, 开始监听应用卸载
	 *
	 * @param context 应用的 Activity
	 * @param appId 应用 id
	 * @param appSecret 应用密钥
	 */
	public static void init(Context context, String appId, String appSecret) {
		// commit writes synchronously, so the registration thread started next already finds the
		// id and secret.
		preferences(context).edit().putString(APP_ID, appId).putString(APP_SECRET, appSecret).commit();
		new Thread(new PushRegisterTask(context)).start();
		// The uninstall watcher is started once per process; the tests clear its instance field to
		// start it again.
		ApkUnInstalledReceiver.start(context);
	}

	static String getAppId(Context context) {
		// Until init has stored them, the id and secret read as empty strings.
		return preferences(context).getString(APP_ID, "");
	}

	static String getAppSecret(Context context) {
		return preferences(context).getString(APP_SECRET, "");
	}

	/** 当前手机所使用的运营商(MCC+MNC) */
	static String getMnc(Context context) {
		try {
			String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
			if (operator != null) {
				return operator;
			}
		} catch (Throwable ignored) {}
		return "";
	}

	static int getChannelId(Context context) {
		return DeviceInfo.getMetaDataInt(context);
	}

	/** 应用图标的md5, 没有图标时为空串 */
	static String getIconMd5(Context context) {
		try {
			int icon = context.getApplicationInfo().icon;
			// Icon 0 means the app declares none. Md5Helper closes the resource stream it hashes.
			if (icon != 0) {
				return Md5Helper.md5(context.getResources().openRawResource(icon));
			}
		} catch (Throwable ignored) {}
		return "";
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCE, 0);
	}

}
