/*
 * Builds a mail intent for support. The short overload supplies the address, a subject naming the
 * app edition, the owned purchases and the app language. The long overload writes these, with the
 * version and device details, into the body.
 */
package com.melrolin.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.melrolin.App;
import com.melrolin.R;
import com.melrolin.settings.PrefUtils;

import java.util.List;

/**
 * Writing to support: opens the mail app with the address, a subject, and the app version,
 * device, language and owned purchases in the body.
 */
public class SupportHelper {

	private static final String SUPPORT_EMAIL = "support@company.example";

	public static void contactSupport(Context context) {
		// The edition word in the subject comes from App.PRO_VERSION.
		contactSupport(context, SUPPORT_EMAIL, "Melrolin " + (App.PRO_VERSION ? "Pro" : "Free") + " Support",
				PrefUtils.getOwnedPurchasesAsList(context), PrefUtils.getAppLanguage(context));
	}

	public static void contactSupport(Context context, String email, String subject, List<String> purchases, String language) {
		// The body starts with blank lines so the user writes above the separator. No purchases
		// show as "-".
		String body = "\n\n---\nVersion: " + Misc.getVersionNameForUser()
				+ "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
				+ "\nLanguage: " + language
				+ "\nPurchases: " + (purchases == null || purchases.isEmpty() ? "-" : String.join(", ", purchases));
		// ACTION_SENDTO with a mailto URI offers only apps that handle mail.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// Needed because the context may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// If no app can send mail, a short toast is shown instead.
			Toast.makeText(context, R.string.core_no_mail_app, Toast.LENGTH_SHORT).show();
		}
	}
}
