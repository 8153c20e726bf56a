/*
 * Gives a random int from 0 to bound - 1 as unpadded decimal text; bound must be positive.
 */
package net.youmi.toolkit.android;

import java.util.Random;

class RandomStrings {

	/** 小于 bound 的随机数, 以文本返回 */
	static String randomString(int bound) {
		return String.valueOf(new Random().nextInt(bound));
	}

}
