/*
 * Exercises the download of a pushed app end to end under Robolectric. A local server serves the
 * apk and storage state is set per test. Each test watches notifications, started activities and
 * server requests to check the prompt, launch, reuse and failure paths.
 */
package net.youmi.toolkit.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {

	static final String URL = "http://push.example/app.apk";

	static final String PACKAGE = "com.example.ad";

	/**
	 * Given to DownloadInfo; notification() turns it into the shown id through
	 * NotificationHelper.getOffsetId.
	 */
	static final int NOTIFICATION = 5;

	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	PushServer server;

	Activity activity;

	Application application;

	String md5;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		application = activity.getApplication();
		PushJobsTest.grantManifestPermissions(activity);
		File apk = new File(served.getRoot(), "app.apk");
		Files.copy(getClass().getResourceAsStream("/ad.apk"), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The real digest of the served apk, so downloads verify unless a test passes another md5.
		md5 = Md5Helper.md5(new FileInputStream(apk));
		server = new PushServer(served.getRoot());
		// Waits for the registration request, so later request lookups do not meet it.
		PushJobsTest.init(activity, server);
		// Default storage: sdcard mounted with 100000 free blocks, and the same inside.
		storage(true, 100000, 100000);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The host's part: whether the sdcard is mounted, and the free blocks of 4 KB on it and inside. */
	static void storage(boolean mounted, int sdcardBlocks, int internalBlocks) {
		ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), sdcardBlocks, sdcardBlocks, sdcardBlocks);
		// Uses the same count for total, free and available blocks. With 4 KB blocks, 100000 is
		// about 400 MB and 10 about 40 KB.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), internalBlocks, internalBlocks, internalBlocks);
	}

	DownloadInfo info(String url, String md5) {
		// Version 2 of the package with push id p-9 and push type 3; tests vary only the url and
		// md5.
		return new DownloadInfo(1, "p-9", 3, "Ad", PACKAGE, 2, url, md5, NOTIFICATION);
	}

	Notification notification() {
		return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(NotificationHelper.getOffsetId(NOTIFICATION, 1));
	}

	/** Waits for the next activity started, noting whether a progress notification showed meanwhile. */
	Intent startedActivity(boolean[] progressShown) throws Exception {
		// Polls up to 1000 × 10 ms, about 10 s. getNextStartedActivity removes the intent it
		// returns, so each call sees the next one.
		for (int i = 0; i < 1000; i++) {
			Notification notification = notification();
			// The title prefix marks a progress notification; String.valueOf keeps a null title
			// from throwing.
			if (notification != null && String.valueOf(shadowOf(notification).getContentTitle()).startsWith("正在下载")) {
				progressShown[0] = true;
			}
			Intent intent = shadowOf(application).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(10);
		}
		return null;
	}

	/** The host's part of an install: the package appears with a launcher activity, and PACKAGE_ADDED is sent. */
	void install(int versionCode) {
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = PACKAGE;
		packageInfo.versionCode = versionCode;
		// getLaunchIntentForPackage needs an activity with a MAIN and LAUNCHER filter, so one is
		// added beside the package.
		shadowOf(application.getPackageManager()).installPackage(packageInfo);
		ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".Main");
		shadowOf(application.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(application.getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	@Test
	public void downloadPromptsInstallThenLaunchesLogsClickAndDeletesItsOwnFile() throws Exception {
		// No sdcard and no space on it, so the apk has to land in the app's internal files.
		storage(false, 0, 100000);

		assertTrue(PushManager.download(activity, info(URL, md5)));

		boolean[] progressShown = new boolean[1];
		Intent prompt = startedActivity(progressShown);
		assertNotNull(prompt);
		assertTrue(progressShown[0]);
		assertEquals(Intent.ACTION_VIEW, prompt.getAction());
		assertEquals("application/vnd.android.package-archive", prompt.getType());
		File apk = new File(prompt.getData().getPath());
		// The internal file is named by the md5 of the url.
		assertEquals(application.getFileStreamPath(Md5Helper.md5(URL)), apk);
		assertTrue(apk.exists());
		for (int i = 0; i < 1000 && notification() != null; i++) {
			Thread.sleep(10); // the progress goes once the installed-receiver is registered
		}
		assertNull(notification());

		install(2);
		// Idling delivers PACKAGE_ADDED. The checks below expect the app launched, the click log
		// sent, the apk deleted and no ApkInstalledReceiver left registered.
		application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE)));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PACKAGE, shadowOf(application).getNextStartedActivity().getComponent().getPackageName());
		assertTrue(PushJobsTest.request(server, "/v1/clk?s=").endsWith(",p-9"));
		assertFalse(apk.exists());
		for (Object receiver : shadowOf(application).getRegisteredReceivers()) {
			assertFalse(receiver.toString().contains("ApkInstalledReceiver"));
		}
	}

	@Test
	public void verifiedFileOnSdcardIsPromptedAgainWithoutDownload() throws Exception {
		assertTrue(PushManager.download(activity, info(URL, md5)));
		Intent first = startedActivity(new boolean[1]);
		// With the sdcard ready, the apk lands in the download folder under the url's md5, and the
		// server sees the apk fetched.
		assertEquals(FileVerifier.getInstance().getFile(Md5Helper.md5(URL)).getPath(), first.getData().getPath());
		assertEquals("/app.apk", server.next(10000));

		assertTrue(PushManager.download(activity, info(URL, md5)));

		// The second call finds the verified file and prompts it again, with no request within 500
		// ms.
		assertEquals(first.getData(), startedActivity(new boolean[1]).getData());
		assertNull(server.next(500));
	}

	@Test
	public void installedAppAtThatVersionIsLaunchedWithoutDownload() throws Exception {
		// Version 3 is installed, newer than the 2 in info, so download only launches it.
		install(3);

		assertTrue(PushManager.download(activity, info(URL, md5)));

		assertEquals(PACKAGE, startedActivity(new boolean[1]).getComponent().getPackageName());
		assertNull(server.next(500));
	}

	@Test
	public void failedDownloadShowsTheErrorAndNoPrompt() throws Exception {
		// Each case holds the url, the md5 and the expected error text: a wrong md5, a missing
		// file, then too little space. The space case changes storage for every later round, so it
		// comes last.
		String[][] cases = { { URL, "0123456789abcdef0123456789abcdef", "请检查网络设置并且重新下载!" },
				{ "http://push.example/missing.apk", md5, "请检查网络设置并且重新下载!" },
				{ URL, md5, "存储空间不足，请确保存储卡有足够空间!" } };
		for (String[] failure : cases) {
			if (failure[2].startsWith("存储")) {
				storage(true, 10, 10);
			}
			// Cancelling the previous round's notification stops its text from satisfying this
			// round's wait.
			NotificationHelper.cancelNotificationOfType(application, NOTIFICATION, 1);

			assertTrue(PushManager.download(activity, info(failure[0], failure[1])));

			Notification error = null;
			// Waits up to about 10 s for the notification to show this case's error text, not just
			// any notification.
			for (int i = 0; i < 1000 && (error == null || !failure[2].equals(shadowOf(error).getContentText())); i++) {
				Thread.sleep(10);
				error = notification();
			}
			// The title is the app name from info followed by a fixed failure text.
			assertEquals("Ad 下载失败", shadowOf(error).getContentTitle());
			assertEquals(failure[2], shadowOf(error).getContentText());
			assertNull(shadowOf(application).getNextStartedActivity());
		}
	}

}
