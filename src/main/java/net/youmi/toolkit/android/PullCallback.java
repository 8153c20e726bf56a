package net.youmi.toolkit.android;

/**
 * 拉取消息完成回调类
 * 
 * 
 */
public abstract class PullCallback extends AsyncCallback{
	 public abstract void done(TKMap tkMap, TKException exception);
	@Override
	protected void internalDone(Object tkMap, TKException exception) {
		internalDone((TKMap)tkMap, exception);
	}
	 
	protected final void internalDone(TKMap tkMap, TKException exception){
	    	done(tkMap, exception);
	}
}
