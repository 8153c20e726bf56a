/*
 * Reads the activity's default display once into a DisplayMetrics. Width, height and density
 * therefore reflect the moment forActivity ran, not later changes.
 */
package net.youmi.toolkit.android;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸与密度
 */
class ScreenMetrics {

	private final DisplayMetrics metrics = new DisplayMetrics();

	static ScreenMetrics forActivity(Activity activity) {
		ScreenMetrics screenMetrics = new ScreenMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(screenMetrics.metrics);
		return screenMetrics;
	}

	int width() {
		return metrics.widthPixels;
	}

	int height() {
		return metrics.heightPixels;
	}

	float density() {
		return metrics.density;
	}

}
