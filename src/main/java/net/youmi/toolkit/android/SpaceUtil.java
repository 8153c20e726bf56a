/*
 * Checks free bytes on the internal data partition.
 */
package net.youmi.toolkit.android;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 手机内部存储的空间
 */
class SpaceUtil {

	/** 内部存储的可用空间不少于 bytes */
	static boolean hasFreeSpace(long bytes) {
		return availableBytes(Environment.getDataDirectory()) >= bytes;
	}

	static long availableBytes(File path) {
		try {
			StatFs stat = new StatFs(path.getPath());
			// Casting to long before multiplying keeps large values exact. For example, 1,000,000
			// blocks of 4096 bytes give 4,096,000,000 rather than an int overflow. Any failure
			// reads as 0 bytes.
			return (long) stat.getAvailableBlocks() * stat.getBlockSize();
		} catch (Throwable ignored) {}
		return 0;
	}

}
