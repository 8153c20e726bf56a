/*
 * Reads package info either from an apk file on disk or from the installed packages. Both give
 * null when nothing matches; the installed lookup does so by catching the lookup's failure.
 */
package net.youmi.toolkit.android;

import android.content.Context;
import android.content.pm.PackageInfo;

class PackageUtil {

	/** 安装文件的包信息, 不是有效的安装文件时为 null */
	static PackageInfo getArchiveInfo(Context context, String path) {
		return context.getPackageManager().getPackageArchiveInfo(path, 0);
	}

	/** 已安装应用的包信息, 未安装时为 null */
	static PackageInfo getInstalledInfo(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (Throwable ignored) {}
		return null;
	}

}
