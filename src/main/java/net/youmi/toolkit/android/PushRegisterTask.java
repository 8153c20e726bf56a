/*
 * Runs a "reg" push command, logs the returned JSON and hands it to PushManager.handleInitResult.
 */
package net.youmi.toolkit.android;

import android.content.Context;

import org.json.JSONObject;

class PushRegisterTask implements Runnable {

	private final Context context;

	PushRegisterTask(Context context) {
		this.context = context;
	}

	public void run() {

		try {

			PushCommand command = new PushCommand(context, "reg");

			JSONObject json = command.perform();
			LogHelper.debug(json.toString());

			PushManager.handleInitResult(json);

		} catch (Throwable ignored) {}

	}
}
