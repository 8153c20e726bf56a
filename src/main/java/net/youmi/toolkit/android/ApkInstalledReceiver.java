package net.youmi.toolkit.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.util.Hashtable;

/**
 * @hide apk安装结束的监听接收者
 *
 */
public class ApkInstalledReceiver extends BroadcastReceiver{
	private Context context;
	private int appId=0;
	private String packageName;
	private File apkFile;
	private String pushId;
	private int pushType;
	private static Hashtable<String,ApkInstalledReceiver> receivers=null;
	private ApkInstalledReceiver(Context context,int appId,String packageName,File apkFile,String pushId,int pushType){
		this.context=context.getApplicationContext();
		this.appId=appId;
		this.packageName=packageName;
		this.apkFile=apkFile;
		this.pushId=pushId;
		this.pushType=pushType;
	}
	private static ApkInstalledReceiver getReceiver(String packageName){
		try{
			Hashtable<String,ApkInstalledReceiver> table=getReceivers();
			if(table!=null){
				if(table.containsKey(packageName)){
					return table.get(packageName);
				}
			}
		}catch(Throwable t){
		}
		return null;
	}
	private void register(){
		try{
			if(context==null||packageName==null){
				return ;
			}
			packageName=packageName.trim();
			if(packageName.length()<=0){
				return ;
			}
			
			//Register
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			filter.addDataScheme("package");
			 
			context.getApplicationContext().registerReceiver(this, filter);
		}catch(Throwable t){
		}
	}
	private void update(Context context,int appId,File apkFile){
		this.context=context;
		this.appId=appId;
		this.apkFile=apkFile;
	}
	static boolean start(Context context,DownloadInfo downloadInfo,File apkFile){
		try{
			ApkInstalledReceiver receiver=obtainReceiver(context,downloadInfo,apkFile);
			if(receiver!=null){
				receiver.register();
				
				return true;
			}
		}catch(Throwable t){
		}
		return false;
	}
	private static Hashtable<String,ApkInstalledReceiver> getReceivers(){
		if(receivers==null){
			receivers=new Hashtable<String,ApkInstalledReceiver>();
		}
		return receivers;
	}
	private static ApkInstalledReceiver obtainReceiver(Context context,DownloadInfo downloadInfo,File apkFile){
		try{
			Hashtable<String,ApkInstalledReceiver> table=getReceivers();
			ApkInstalledReceiver receiver=getReceiver(downloadInfo.getPackageName());
			if(receiver==null){
				//create new
				receiver=new ApkInstalledReceiver(context,downloadInfo.getAppId(),downloadInfo.getPackageName(),apkFile,downloadInfo.getPushId(),downloadInfo.getPushType());
				if(table!=null){
					table.put(downloadInfo.getPackageName(),receiver);
				}
				
			}else{
				//update
				receiver.update(context,downloadInfo.getAppId(),apkFile);
			}
		
			return receiver;
		}catch(Throwable t){
		}
		return null;
	}
	private static void removeReceiver(String packageName){
		try{
			Hashtable<String,ApkInstalledReceiver> table=getReceivers();
			if(table!=null){
				if(table.containsKey(packageName)){
					table.remove(packageName);
				}
			}
		}catch(Throwable t){
		}
	}
	private void unregister(){
		try{
			removeReceiver(packageName);
			//UnRegister
			context.getApplicationContext().unregisterReceiver(this);
		}catch(Throwable t){
		}
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			String action=intent.getAction();
			
			if(action==null){
				return;
			}
			if(!(action.trim().equals(Intent.ACTION_PACKAGE_ADDED) || action.trim().equals(Intent.ACTION_PACKAGE_REPLACED))){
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
				
				LogHelper.debug("packName:"+packName+" packageName:"+packageName);
				
				if(packName.equals(packageName)){
					// start open activity
					try{
						PackageManager packageManager = context.getPackageManager();
						Intent launchIntent=packageManager.getLaunchIntentForPackage(packName);

						if(launchIntent!=null){
							launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}
						context.startActivity(launchIntent);
					}catch(Throwable t){
						t.printStackTrace();
					}
					
					try{
						PushManager.sendPushClkLog(context, pushId, pushType);
					}catch(Throwable t){
						t.printStackTrace();
					}
					unregister();
					
					if(apkFile!=null){
						apkFile.delete();
					}
				}
			}
		}catch(Throwable t){
		}
	}
	
}
