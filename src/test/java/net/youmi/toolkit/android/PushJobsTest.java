/*
 * Tests registration, unregistration, pull and the click log against a local server that records
 * request paths. It decodes each request's s parameter as the server would, to check the fields
 * sent.
 */
package net.youmi.toolkit.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

	static final String APP_ID = "a1b2c3";

	static final String APP_SECRET = "s3cret";

	@Rule
	public TemporaryFolder answers = new TemporaryFolder();

	PushServer server;

	Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		grantManifestPermissions(activity);
		server = new PushServer(answers.getRoot());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Android grants an app that targets SDK 8 every permission of its manifest at install. */
	static void grantManifestPermissions(Activity activity) throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(activity.getPackageManager()
				.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	void answer(String name, String body) throws Exception {
		// Writes the answer file for the request of that name, such as reg or poll.
		Files.write(new File(answers.getRoot(), name).toPath(), body.getBytes("UTF-8"));
	}

	/** Starts the toolkit as an app does, and waits for its registration to be answered. */
	static void init(Activity activity, PushServer server) throws Exception {
		YoumiToolkit.init(activity, APP_ID, APP_SECRET);
		// Consumes the registration request so that later lookups start after it.
		request(server, "/v1/reg?s=");
	}

	/** The next request to the stand-in whose path starts so. */
	static String request(PushServer server, String path) throws Exception {
		// Skips requests to other paths. Each wait lasts up to 10 s, and a wait that ends with
		// nothing fails the test.
		for (String request = server.next(10000); request != null; request = server.next(10000)) {
			if (request.startsWith(path)) {
				return request;
			}
		}
		throw new AssertionError("no request to " + path);
	}

	/** Reads the s parameter as the server would: prefix, app id, random, then apiData under md5(secret + random). */
	static String apiData(String request) throws Exception {
		// Only the part before the first comma is encrypted; the rest, such as the push id of a
		// click log, travels as plain text.
		String s = URLDecoder.decode(request.substring(request.indexOf("?s=") + 3), "UTF-8").split(",")[0];
		// The prefix is a fixed marker, the app id's first character, then the rest of the id in
		// URL-safe Base64 without padding.
		String prefix = "000003" + APP_ID.charAt(0)
				+ Base64.getUrlEncoder().withoutPadding().encodeToString(APP_ID.substring(1).getBytes("UTF-8"));
		assertTrue(s, s.startsWith(prefix));
		String random = s.substring(prefix.length(), prefix.length() + 4);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key is the first 16 bytes of the lowercase hex md5 of the secret plus the
		// 4-character random part. This matches the 16-byte cut in CryptoUtil.encrypt.
		byte[] key = Md5Helper.md5(APP_SECRET + random).getBytes("UTF-8");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
		return new String(cipher.doFinal(Base64.getUrlDecoder().decode(s.substring(prefix.length() + 4))), "UTF-8");
	}

	@Test
	public void initRegistersAndRemovalUnregistersWithTheKeptToken() throws Exception {
		answer("reg", "{\"token\":\"tk-42\"}");
		// the uninstall watcher is started once a process; each test has an application of its own
		Field instance = ApkUnInstalledReceiver.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);

		YoumiToolkit.init(activity, APP_ID, APP_SECRET);

		// Fields are &-separated; splitting with -1 keeps trailing empty fields, so counts and
		// last-field checks hold.
		String[] reg = apiData(request(server, "/v1/reg?s=")).split("&", -1);
		assertEquals("33&1&100", reg[0] + "&" + reg[1] + "&" + reg[2]);
		assertEquals(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString(), reg[3]);
		assertEquals(DeviceInfo.getOsVersion(), reg[reg.length - 1]);
		Thread.sleep(1000); // the answer is read and its token kept on the registration's thread

		// an update removes the old version with EXTRA_REPLACING, and the app stays
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.updated"))
				.putExtra(Intent.EXTRA_REPLACING, true));
		shadowOf(Looper.getMainLooper()).idle();
		// A replacing removal sends nothing within 2 s.
		assertNull(server.next(2000));

		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
		shadowOf(Looper.getMainLooper()).idle();

		String[] unreg = apiData(request(server, "/v1/unreg?s=")).split("&", -1);
		assertEquals("15", unreg[0]);
		// Field 6 of the unreg data is the token kept from the registration answer.
		assertEquals("tk-42", unreg[6]);
	}

	@Test
	public void refusedReadingsAreEmptyAndTheRequestStillLeaves() throws Exception {
		// Denies every manifest permission and phone-state reads. Registration still goes out with
		// 34 fields, and the refused readings are left empty.
		shadowOf(activity.getApplication()).denyPermissions(activity.getPackageManager()
				.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);

		YoumiToolkit.init(activity, APP_ID, APP_SECRET);

		String[] reg = apiData(request(server, "/v1/reg?s=")).split("&", -1);
		assertEquals(34, reg.length);
		assertEquals("", reg[17] + reg[18] + reg[19]);
		assertEquals("", reg[22] + reg[23]);
		assertEquals("unknow", reg[24]);
		// the device identifier falls back to a generated id: 12 code characters and one check character
		assertEquals(13, DeviceInfo.getDeviceIdentifier(activity).length());
	}

	/** Pulls as an app does and waits for the callback: what it got (map, exception) and on which thread. */
	Object[] pull() throws Exception {
		// Slots: 0 the map, 1 the exception, 2 the thread that ran done.
		final Object[] got = new Object[3];
		final CountDownLatch done = new CountDownLatch(1);
		PushManager.pull(activity, new PullCallback() {
			public void done(TKMap tkMap, TKException exception) {
				got[0] = tkMap;
				got[1] = exception;
				got[2] = Thread.currentThread();
				done.countDown();
			}
		});
		// Fails if done is not called within 10 s.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return got;
	}

	@Test
	public void pullHandsTheAnswerToTheCallbackOffTheCallersThread() throws Exception {
		// Its keys come back in the TKMap, with 7 kept as an Integer.
		answer("poll", "{\"title\":\"hello\",\"id\":7}");
		init(activity, server);

		Object[] got = pull();

		assertTrue(apiData(request(server, "/v1/poll?s=")).startsWith("12&1&100&0&"));
		TKMap map = (TKMap) got[0];
		assertNull(got[1]);
		assertEquals("hello", map.get("title"));
		assertEquals(7, map.get("id"));
		// done ran on the pull's own thread, not the test's.
		assertNotSame(Thread.currentThread(), got[2]);
	}

	@Test
	public void pullWithoutAnAnswerGivesAnException() throws Exception {
		// No poll answer is written, so the callback gets an exception and no map.
		init(activity, server);

		Object[] got = pull();

		assertNull(got[0]);
		assertNotNull(got[1]);
	}

	@Test
	public void clickLogCarriesPushIdAndType() throws Exception {
		init(activity, server);

		PushManager.sendPushClkLog(activity, "p-7", 2);

		String clk = request(server, "/v1/clk?s=");
		// The push id follows the comma as plain text, and push type 2 ends the encrypted fields.
		assertTrue(clk, clk.endsWith(",p-7"));
		String apiData = apiData(clk);
		assertTrue(apiData, apiData.startsWith("13&1&100&0&") && apiData.endsWith("&2"));
	}

}
