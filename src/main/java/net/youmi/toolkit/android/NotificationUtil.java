package net.youmi.toolkit.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.List;

/**
 * @hide
 *
 * 提供状态栏推送相关<code>static</code>方法的集合。应用开发者不要使用这些方法。
 * 
 * 
 */
public class NotificationUtil {
    @SuppressWarnings("deprecation")
	private static int getLauncherIconId(Context context,
			String packageName) {
		int iconInt = 0;

		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			PackageManager packageManager = context
					.getPackageManager();
			List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(
					intent, PackageManager.GET_ACTIVITIES);
			if (resolveInfos == null)
				return iconInt;

			for (int i = 0; i < resolveInfos.size(); i++) {
				try {
					ResolveInfo resolveInfo = resolveInfos.get(i);

					String activityPackageName = resolveInfo.activityInfo.packageName;
					if (activityPackageName.equals(packageName)) {
						iconInt = resolveInfo.activityInfo.applicationInfo.icon;
						return iconInt;
					}
				} catch (Throwable t) {
				}

			}
		} catch (Throwable t) {
		}

		return 0;
	}
    /**
     * 状态栏推送
     *
     * @param context 上下文
     * @param largeIconBitmap 状态推送图标bitmap
     * @param smallIconId 状态栏图表id，如未设置，默认使用应用图标
     * @param ticker 状态栏文字
     * @param title 通知标题
     * @param content 通知内容
     * @param stampTime 通知时间
     * @param type 通知的flags
     * @param intentUri 点击通知时启动服务的Intent URI
     * @param noisyRingNotification 是否声音提醒
     * @param silentRingNotification 是否震动提醒
     * @param notifyid 通知编号
     */
    public static void notify(Context context,Bitmap largeIconBitmap, int smallIconId,String ticker,String title,String content,long stampTime,int type, String intentUri,int noisyRingNotification,int silentRingNotification,int notifyid
    		) {

        if (stampTime <= 0)
            stampTime = System.currentTimeMillis();
        int iconId = smallIconId;
        if (smallIconId <= 0) {
        	try{
        		iconId = context
                    .getApplicationInfo().icon;
        	}catch(Throwable t){
        		try{
        			iconId=getLauncherIconId(context, context
                            .getPackageName());
        		}catch(Throwable t1){
        			
        		}
        	}
            if(iconId<=0){
            		iconId = android.R.drawable.btn_star_big_on;
            }
        }
        
        try{
        	Intent intent=Intent.parseUri(intentUri, 0);
        	LogHelper.debug(intent.toURI());
        	PendingIntent pendingIntent = PendingIntent.getService(context, notifyid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        	
        	NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = new Notification();
            notification.tickerText = ticker;
            notification.icon = iconId;
            notification.when = stampTime;
            notification.flags = type;

            notification.defaults |= Notification.DEFAULT_LIGHTS;
            if ((PermissionChecker.hasVibratePermission(context) && silentRingNotification == 1)) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }

            if (noisyRingNotification == 1) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }


            if(largeIconBitmap!=null){
            	try{
            		int layoutId,imageId,titleid,contentid;
            		layoutId=context.getResources().getIdentifier("youmitoolkit", "layout", context.getPackageName());
            		imageId=context.getResources().getIdentifier("", "", context.getPackageName());
            		titleid=context.getResources().getIdentifier("", "", context.getPackageName());
            		contentid=context.getResources().getIdentifier("", "", context.getPackageName());
            		
            		if(layoutId==0||imageId==0||titleid==0||contentid==0){
            			throw new Exception();
            		}
            		notification.contentView=new RemoteViews(context.getPackageName(),layoutId);
            		notification.contentView.setImageViewBitmap(imageId, largeIconBitmap);
            		notification.contentView.setTextViewText(titleid, title);
            		notification.contentView.setTextViewText(contentid, content);
            		notification.contentIntent = pendingIntent;
            		
            	}catch(Throwable t){
            		notification.setLatestEventInfo(context, title, content, pendingIntent);
            	}
            	
            }
            else{
            	 notification.setLatestEventInfo(context, title, content, pendingIntent);
            }

            notificationManager.notify(notifyid+10000,
                    notification);
        }catch(Throwable e){
        	
        }
    }
}
