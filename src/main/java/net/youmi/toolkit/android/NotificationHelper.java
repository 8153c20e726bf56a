/*
 * Posts and cancels notifications through NotificationManager, reporting false instead of throwing
 * when anything fails. The OfType variants shift the caller's id by a per-type offset first, so a
 * notification must be cancelled with the same id and type it was shown with.
 */
package net.youmi.toolkit.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

class NotificationHelper {

	/**
	 * Type 1 adds 100000, type 2 adds 200000, and type 0 or any other type leaves the id alone: id
	 * 5 of type 2 becomes 200005. Id 100005 of type 0 maps to the same number as id 5 of type 1.
	 */
	static int getOffsetId(int id, int type) {

		final int offsetId;

		switch (type) {
		case 0:
			offsetId = id + 0;
			break;
		case 1:
			offsetId = id + 100000;
			break;
		case 2:
			offsetId = id + 200000;
			break;
		default:
			offsetId = id + 0;
		}

		return offsetId;
	}

	static boolean cancelNotification(Context context, int id) {
		boolean result = false;
		try {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(id);
			// True only means the cancel call returned without throwing, not that a matching
			// notification existed.
			result = true;
		} catch (Throwable ignored) {}

		return result;
	}

	static boolean cancelNotificationOfType(Context context, int id, int type) {
		boolean result = false;
		try {
			int offsetId = getOffsetId(id, type);

			result = cancelNotification(context, offsetId);

		} catch (Throwable ignored) {}

		return result;
	}

	static boolean showNotificationOfType(Context context, int id, int type, Notification notification) {
		boolean result = false;
		try {
			int offsetId = getOffsetId(id, type);

			result = showNotification(context, offsetId, notification);

		} catch (Throwable ignored) {}

		return result;
	}

	static boolean showNotification(Context context, int id, Notification notification) {

		boolean result = false;

		try {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(id, notification);
			result = true;
		} catch (Throwable ignored) {}

		return result;

	}

}
