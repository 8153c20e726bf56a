package net.youmi.toolkit.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * @hide apk卸载结束的监听接收者
 *
 */
public class ApkUnInstalledReceiver extends BroadcastReceiver{
	private Context context;
	private static ApkUnInstalledReceiver instance=null; 
	private ApkUnInstalledReceiver(Context context){
		this.context=context;
	}
	private void register(){
		try{
			if(context==null){
				return ;
			}
			
			//Register
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addDataScheme("package");
			 
			context.getApplicationContext().registerReceiver(this, filter);
		}catch(Throwable t){
		}
	}
	static boolean start(Context context){
		try{
			if(instance==null){
				instance=new ApkUnInstalledReceiver(context);
				instance.register();
			}
			return true;
		}catch(Throwable t){
		}
		return false;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			String action=intent.getAction();
			
			if(action==null){
				return;
			}
			if(!action.trim().equals(Intent.ACTION_PACKAGE_REMOVED)||intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
				return;
			}
			Uri packageURI=intent.getData();
			if(packageURI==null){
				return ;
			}
			final String packname=packageURI.getSchemeSpecificPart();
			
			if(packname==null){
				return ;
			}else{
				String packName=packname.trim();
				if(packName.length()>0){
					
				}else{
					return ;
				}
				PushManager.unreg(context, packName);
			}
		}catch(Throwable t){
		}
	}
}
