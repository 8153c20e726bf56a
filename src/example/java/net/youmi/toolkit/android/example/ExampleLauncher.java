/*
 * Drives the example end to end under Robolectric. It writes the answers and the apk into a
 * temporary folder, then sets up permissions and a roomy sdcard. It prints notifications from a
 * side thread, waits for the install prompt, installs the package and reports what launched.
 */
package net.youmi.toolkit.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.PushServer;

/**
 * Runs ExampleActivity with Robolectric as Android. It does the host's part and no more: grants the
 * manifest's permissions, mounts an sdcard with room, serves the example's answers and an apk through
 * the push server's stand-in, installs the package once prompted and sends PACKAGE_ADDED, then prints
 * what reached the stand-in and the notifications shown. Not run by the test command (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void run() throws Exception {
		File folder = Files.createTempDirectory("push-server").toFile();
		byte[] apk = Files.readAllBytes(new File(getClass().getResource("/ad.apk").toURI()).toPath());
		Files.write(new File(folder, "app.apk").toPath(), apk);
		// The hex md5 of the served apk goes into the poll answer, so the toolkit's check of the
		// downloaded file passes.
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(apk)) {
			md5.append(String.format("%02x", b));
		}
		Files.write(new File(folder, "reg").toPath(), "{\"token\":\"example-token\"}".getBytes("UTF-8"));
		Files.write(new File(folder, "poll").toPath(), ("{\"pushId\":\"p-1\",\"title\":\"Example Ad\",\"package\":\"com.example.ad\","
				+ "\"version\":2,\"url\":\"http://push.example/app.apk\",\"md5\":\"" + md5 + "\"}").getBytes("UTF-8"));
		// The answer files are written before the server starts, so the first requests already
		// find them.
		PushServer server = new PushServer(folder);

		Application application = RuntimeEnvironment.getApplication();
		PackageManager packageManager = application.getPackageManager();
		shadowOf(application).grantPermissions(packageManager.getPackageInfo(application.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers equal total, free and available block counts for the sdcard, so the toolkit
		// sees it mounted with ample room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);

		final NotificationManager notificationManager = (NotificationManager) application
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls every 5 ms until interrupted and prints each distinct title/content pair once. The
		// set stops a notification that stays up from being printed again. Any other Throwable
		// during a pass is ignored, so the loop goes on.
		Thread watcher = new Thread(new Runnable() {
			public void run() {
				Set<String> shown = new HashSet<String>();
				while (!Thread.interrupted()) {
					try {
						for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
							String text = shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText();
							if (shown.add(text)) {
								System.out.println("notification: " + text);
							}
						}
						Thread.sleep(5);
					} catch (InterruptedException e) {
						return;
					} catch (Throwable changedMeanwhile) {}
				}
			}
		});
		watcher.start();

		Robolectric.buildActivity(ExampleActivity.class).setup();

		Intent prompt = null;
		// Waits up to 3000 × 10 ms, about 30 s, for the download to finish and start the install
		// prompt. getNextStartedActivity removes each intent it returns.
		for (int i = 0; i < 3000 && prompt == null; i++) {
			prompt = shadowOf(application).getNextStartedActivity();
			Thread.sleep(10);
		}
		System.out.println("install prompt: " + prompt + " " + prompt.getData());
		Thread.sleep(500);

		// Installs version 2, the version the poll answer names, with a launcher activity, so the
		// toolkit finds a launch intent once PACKAGE_ADDED arrives.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.ad";
		installed.versionCode = 2;
		shadowOf(packageManager).installPackage(installed);
		ComponentName main = new ComponentName("com.example.ad", "com.example.ad.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(packageManager).addActivityIfNotPresent(main);
		shadowOf(packageManager).addIntentFilterForActivity(main, launcher);
		application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.ad")));
		// Idling the main looper delivers the broadcast to the toolkit's receivers before the next
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("launched after install: " + shadowOf(application).getNextStartedActivity());

		// Leaves two seconds for background requests and notifications before the watcher and
		// server stop.
		Thread.sleep(2000);
		watcher.interrupt();
		server.stop();
	}

}
