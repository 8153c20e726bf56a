/*
 * Its constructor is package-private, so apps only receive these from the toolkit.
 */
package net.youmi.toolkit.android;

/**
 * 工具包操作失败时交给回调的异常
 */
public class TKException extends Exception {

	TKException(String message) {
		super(message);
	}

}
