/*
 * Holds the push actions. The registration answer stores a device token in a static field. unreg,
 * the click log and pull each run a PushCommand on a fresh thread and drop or report its failures.
 */
package net.youmi.toolkit.android;

import android.content.Context;

import org.json.JSONObject;

/**
 * 推送操作: 注册结果, 拉取消息, 点击日志, 注销, 下载应用。网络操作都在后台线程进行。
 */
public class PushManager {

	private static final String TOKEN = "token";

	/**
	 * Written by the registration thread and read by unreg threads. It stays empty until a
	 * registration answer carries a non-empty token, and an empty token later keeps the earlier
	 * one.
	 */
	private static String deviceToken = "";

	/** 保存注册返回的设备token */
	static void handleInitResult(JSONObject json) {
		String token = json.optString(TOKEN, "");
		if (token.length() > 0) {
			deviceToken = token;
		}
	}

	/** 应用被卸载时注销设备 */
	static void unreg(final Context context, String packageName) {
		LogHelper.debug("unreg " + packageName);
		new Thread(new Runnable() {
			public void run() {
				try {
					// The token is read when the thread runs, not when unreg is called.
					new PushCommand(context, "unreg").perform(deviceToken);
				} catch (Throwable ignored) {}
			}
		}).start();
	}

	/** 推送的应用安装后发送点击日志 */
	static void sendPushClkLog(final Context context, final String pushId, final int pushType) {
		new Thread(new Runnable() {
			public void run() {
				try {
					new PushCommand(context, "").perform(pushId, pushType);
				} catch (Throwable ignored) {}
			}
		}).start();
	}

	/**
	 * 拉取消息, 完成后在后台线程回调: 有应答时给出应答的键和值, 否则给出异常
	 */
	public static void pull(final Context context, final PullCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				// Exactly one of result and exception ends up non-null; a thrown error is reduced
				// to its text.
				TKMap result = null;
				TKException exception = null;
				try {
					JSONObject json = new PushCommand(context, "poll").perform();
					if (json != null) {
						result = new TKMap(json);
					} else {
						exception = new TKException("no answer to poll");
					}
				} catch (Throwable t) {
					exception = new TKException(String.valueOf(t));
				}
				// Called on this background thread, not the caller's.
				callback.internalDone(result, exception);
			}
		}).start();
	}

	/**
	 * 下载并安装应用, 已安装相同或更新版本时直接启动
	 *
	 * @return true, 下载任务已启动
	 */
	public static boolean download(Context context, DownloadInfo downloadInfo) {
		return new ApkDownloadTask().start(context, downloadInfo);
	}

}
