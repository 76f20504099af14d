/*
 * Hands a URL to whatever app handles ACTION_VIEW. When no app can, a short toast appears instead
 * of a crash.
 */
package com.melrolin.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.melrolin.R;

/**
 * Opening web pages in the user's browser.
 */
public class BrowserUtils {

	public static void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a context that is not an Activity, such as the application context, start
		// the activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.core_no_browser, Toast.LENGTH_SHORT).show();
		}
	}
}
