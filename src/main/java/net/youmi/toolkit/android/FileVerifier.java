/*
 * Locates download files under a fixed folder on the sdcard and checks a file's md5 against an
 * expected one.
 */
package net.youmi.toolkit.android;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;

/**
 * sdcard 上的下载文件夹, 以及下载文件的md5校验
 */
class FileVerifier {

	private static final String FOLDER = "youmitoolkit/download";

	private final File folder;

	private FileVerifier(File folder) {
		this.folder = folder;
	}

	static FileVerifier getInstance() {
		return new FileVerifier(new File(Environment.getExternalStorageDirectory(), FOLDER));
	}

	/** 下载文件夹中的文件, 文件夹不存在时先创建 */
	File getFile(String name) {
		folder.mkdirs();
		return new File(folder, name);
	}

	/** 文件内容的md5是否与给定的相同(不分大小写) */
	static boolean verify(File file, String md5) throws Exception {
		// A null md5 gives false without opening the file. Otherwise the whole file is read and
		// the stream is closed by Md5Helper; a missing file throws.
		return md5 != null && Md5Helper.md5(new FileInputStream(file)).equalsIgnoreCase(md5.trim());
	}

}
