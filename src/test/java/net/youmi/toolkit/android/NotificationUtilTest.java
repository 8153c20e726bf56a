/*
 * Checks NotificationUtil.notify under Robolectric by reading back the posted notification. It
 * looks at the texts and icon, each notification's own click extras, and which defaults are set.
 */
package net.youmi.toolkit.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilTest {

	Application context = RuntimeEnvironment.getApplication();

	/**
	 * A service component in intent URI form; notify turns this string into the click intent that
	 * pushIdOfClick reads back.
	 */
	String serviceUri = new Intent().setComponent(new ComponentName(context, "net.youmi.example.PushService")).toUri(0);

	Notification show(Bitmap largeIcon, int noisy, int silent) {
		NotificationUtil.notify(context, largeIcon, 0, "ticker", "Title", "Content", 0, Notification.FLAG_AUTO_CANCEL,
				serviceUri, noisy, silent, 3);
		// Shown with id 3 and read back as 10003; every test reads at 10000 plus the id passed.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10003);
	}

	@Test
	public void showsTitleAndContentWithTheAppIconOrTheStar() {
		Bitmap largeIcon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		for (Bitmap bitmap : new Bitmap[] { null, largeIcon }) {
			// Icon 0 on the app info leads to the star drawable. A set app icon is used instead,
			// with or without a large icon.
			context.getApplicationInfo().icon = 0;
			Notification notification = show(bitmap, 1, 0);
			assertEquals("Title", shadowOf(notification).getContentTitle());
			assertEquals("Content", shadowOf(notification).getContentText());
			assertEquals(android.R.drawable.btn_star_big_on, notification.icon);
			// Passing 1 then 0 for the last two flags gives lights and sound.
			assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, notification.defaults);

			context.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;
			assertEquals(android.R.drawable.sym_def_app_icon, show(bitmap, 1, 0).icon);
		}
	}

	void showWithPushId(int notifyId, String pushId) {
		NotificationUtil.notify(context, null, 0, "ticker", "Title", "Content", 0, 0,
				new Intent().setComponent(new ComponentName(context, "net.youmi.example.PushService")).putExtra("pushId", pushId).toUri(0),
				0, 0, notifyId);
	}

	String pushIdOfClick(int notifyId) {
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(10000 + notifyId);
		return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("pushId");
	}

	@Test
	public void eachNotificationsClickCarriesItsOwnExtras() {
		showWithPushId(1, "p-1");
		showWithPushId(2, "p-2");
		assertEquals("p-1", pushIdOfClick(1));
		assertEquals("p-2", pushIdOfClick(2));

		// Showing id 1 again replaces its click extras with the new push id.
		showWithPushId(1, "p-3");
		assertEquals("p-3", pushIdOfClick(1));
	}

	@Test
	public void vibratesOnlyWhenAskedAndPermitted() {
		// With 0 and 1, vibration is added only once VIBRATE is granted; with 0 and 0 it is never
		// added.
		assertEquals(Notification.DEFAULT_LIGHTS, show(null, 0, 1).defaults);

		shadowOf(context).grantPermissions("android.permission.VIBRATE");

		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE, show(null, 0, 1).defaults);
		assertEquals(Notification.DEFAULT_LIGHTS, show(null, 0, 0).defaults);
	}

}
