/*
 * Opens an installed app's launcher entry by package name, in a new task so that a non-activity
 * context can start it.
 */
package net.youmi.toolkit.android;

import android.content.Context;
import android.content.Intent;

class AppLauncher {

	/** 启动已安装的应用 */
	static void launch(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
