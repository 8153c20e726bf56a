/*
 * Builds a string of the given length, drawing each character independently from 36 digits and
 * lowercase letters; length 0 gives an empty string.
 */
package net.youmi.toolkit.android;

import java.util.Random;

class RandomUtil {

	private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

	/** 指定长度的随机字符串(数字和小写字母) */
	static String randomString(int length) {
		Random random = new Random();
		StringBuilder text = new StringBuilder(length);
		for (int index = 0; index < length; index++) {
			text.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return text.toString();
	}

}
