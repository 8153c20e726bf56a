/*
 * Holds, unchanged after construction, what toolkit code needs to fetch and install one pushed
 * app. Package-private getters expose the fields, and canDownload and isReady decide whether a
 * download or an install watch can go ahead.
 */
package net.youmi.toolkit.android;

/**
 * 一个推送应用的下载信息
 */
public class DownloadInfo {

	private final int appId;
	private final String pushId;
	private final int pushType;
	private final String appName;
	private final String packageName;
	private final int versionCode;
	private final String url;
	private final String md5;
	/**
	 * Base number for this download's notifications; the tests find the shown one through
	 * NotificationHelper.getOffsetId.
	 */
	private final int notificationId;

	/**
	 * @param appId 应用 id
	 * @param pushId 推送 id, 安装后随点击日志发送
	 * @param pushType 推送类型
	 * @param appName 应用名称, 显示在通知栏
	 * @param packageName 应用包名
	 * @param versionCode 应用版本号, 已安装相同或更新版本时不下载
	 * @param url 安装文件地址
	 * @param md5 安装文件的md5
	 * @param notificationId 下载通知的编号
	 */
	public DownloadInfo(int appId, String pushId, int pushType, String appName, String packageName, int versionCode,
			String url, String md5, int notificationId) {
		this.appId = appId;
		this.pushId = pushId;
		this.pushType = pushType;
		this.appName = appName;
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.url = url;
		this.md5 = md5;
		this.notificationId = notificationId;
	}

	/** 有下载地址和包名时才下载 */
	boolean canDownload() {
		// Needs a non-blank url and, through isReady, a non-blank package name. Null and
		// whitespace-only values both fail; for example, a url of two spaces gives false.
		return url != null && url.trim().length() > 0 && isReady();
	}

	/** 有包名时才能安装并监听安装结果 */
	boolean isReady() {
		return packageName != null && packageName.trim().length() > 0;
	}

	int getAppId() {
		return appId;
	}

	String getPushId() {
		return pushId;
	}

	int getPushType() {
		return pushType;
	}

	String getAppName() {
		return appName;
	}

	String getPackageName() {
		return packageName;
	}

	int getVersionCode() {
		return versionCode;
	}

	String getUrl() {
		return url;
	}

	String getMd5() {
		return md5;
	}

	int getNotificationId() {
		return notificationId;
	}

}
