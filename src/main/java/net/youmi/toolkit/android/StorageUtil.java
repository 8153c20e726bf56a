/*
 * Decides whether the sdcard can take a download. It checks three things in order: that the card
 * is mounted, that the app may write to it, and that enough bytes are available. Because of that
 * order, the free space is read only when the first two hold.
 */
package net.youmi.toolkit.android;

import android.content.Context;
import android.os.Environment;

/**
 * sdcard 的状态和空间
 */
class StorageUtil {

	static boolean isSdcardReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** sdcard 已挂载, 并且应用有写入权限 */
	static boolean isSdcardReady(Context context) {
		return isSdcardReady() && PermissionChecker.hasExternalStoragePermission(context);
	}

	/** sdcard 可写, 并且可用空间不少于 bytes */
	static boolean hasFreeSpace(Context context, long bytes) {
		return isSdcardReady(context) && SpaceUtil.availableBytes(Environment.getExternalStorageDirectory()) >= bytes;
	}

}
