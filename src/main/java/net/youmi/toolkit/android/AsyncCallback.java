/*
 * Base type for completion callbacks; PushManager.pull reports through internalDone.
 */
package net.youmi.toolkit.android;

/**
 * 异步操作完成回调的基类
 */
public abstract class AsyncCallback {

	protected abstract void internalDone(Object result, TKException exception);

}
