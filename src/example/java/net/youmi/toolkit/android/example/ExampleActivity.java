/*
 * Starts the toolkit, pulls one message on a background thread and passes that message's fields to
 * a download of the app it names. A failed pull is only printed.
 */
package net.youmi.toolkit.android.example;

import android.app.Activity;
import android.os.Bundle;

import net.youmi.toolkit.android.DownloadInfo;
import net.youmi.toolkit.android.PullCallback;
import net.youmi.toolkit.android.PushManager;
import net.youmi.toolkit.android.TKException;
import net.youmi.toolkit.android.TKMap;
import net.youmi.toolkit.android.YoumiToolkit;

/**
 * An app's screen that embeds the toolkit: it starts it, pulls its messages, and downloads the app
 * that a message advertises.
 */
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		YoumiToolkit.init(this, "a1b2c3", "s3cret");

		PushManager.pull(this, new PullCallback() {
			public void done(TKMap tkMap, TKException exception) {
				if (exception != null) {
					System.out.println("pull failed: " + exception.getMessage());
					return;
				}
				System.out.println("pulled message: " + tkMap);
				// Runs on the pull's background thread. The casts need the answer to hold strings
				// for these keys and an Integer version; otherwise a ClassCastException ends the
				// callback.
				PushManager.download(ExampleActivity.this, new DownloadInfo(1, (String) tkMap.get("pushId"), 1,
						(String) tkMap.get("title"), (String) tkMap.get("package"), (Integer) tkMap.get("version"),
						(String) tkMap.get("url"), (String) tkMap.get("md5"), 1));
			}
		});
	}

}
