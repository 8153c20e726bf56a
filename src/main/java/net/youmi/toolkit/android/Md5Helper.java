/*
 * Computes MD5 digests as 32 lowercase hex characters, reading streams in 8 KB blocks. The String
 * form hashes the UTF-8 bytes and gives an empty string on failure.
 */
package net.youmi.toolkit.android;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * md5 摘要, 小写16进制串
 */
class Md5Helper {

	static String md5(String text) {
		try {
			return md5(new ByteArrayInputStream(text.getBytes("UTF-8")));
		} catch (Throwable ignored) {}
		return "";
	}

	/** 读完并关闭输入流, 返回其内容的md5 */
	static String md5(InputStream in) throws Exception {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				digest.update(buffer, 0, count);
			}
			StringBuilder hex = new StringBuilder(32);
			for (byte b : digest.digest()) {
				// Masking after the shift drops the sign of negative bytes; for example, byte 0xA3
				// gives the digits a and 3.
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} finally {
			in.close();
		}
	}

}
