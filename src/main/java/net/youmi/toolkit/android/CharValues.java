/*
 * Maps characters to and from their 0-63 index in a 64-character alphabet. encode packs each three
 * hex digits (12 bits) into two characters, the high 6 bits and then the low 6. For example, "abc"
 * = 2748 gives 42 and 60, which is "GY".
 */
package net.youmi.toolkit.android;

/**
 * 64进制字符表: 字符与其值(0-63)的互换
 */
class CharValues {

	private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";

	static int toValue(char c) {
		return ALPHABET.indexOf(c);
	}

	static char toChar(int value) {
		return ALPHABET.charAt(value & 0x3F);
	}

	/** 把16进制串按每3位(12 bit)换成2个字符, 18位得12个字符 */
	static String encode(String hex) {
		StringBuilder encoded = new StringBuilder();
		for (int index = 0; index < hex.length(); index += 3) {
			int value = Integer.parseInt(hex.substring(index, Math.min(index + 3, hex.length())), 16);
			encoded.append(toChar(value >> 6)).append(toChar(value));
		}
		return encoded.toString();
	}

}
