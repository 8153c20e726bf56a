/*
 * Turns text into URL-safe Base64 without padding or line breaks; encrypt first runs the bytes
 * through AES/ECB/PKCS5Padding.
 */
package net.youmi.toolkit.android;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求参数的编码与加密, 结果是可以直接放进 URL 的文本
 */
class CryptoUtil {

	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	static String encode(String text) {
		try {
			return Base64.encodeToString(text.getBytes("UTF-8"), FLAGS);
		} catch (Throwable ignored) {}
		return "";
	}

	/** AES 加密, 密钥取 key 的前16个字节 */
	static String encrypt(byte[] data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's UTF-8 bytes must number at least 16, or SecretKeySpec throws. Only the first
		// 16 are used, which gives AES-128.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), 0, 16, "AES"));
		return Base64.encodeToString(cipher.doFinal(data), FLAGS);
	}

}
