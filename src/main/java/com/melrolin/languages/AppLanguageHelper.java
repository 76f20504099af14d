/*
 * Names each offered language in that language and builds a single-choice dialog from them, with
 * the stored language marked. A pick is saved through PrefUtils and passed to LocaleUtils, and
 * then the main screen is started again in a fresh task.
 */
package com.melrolin.languages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.settings.PrefUtils;

import java.util.Locale;

import localization.LocaleUtils;

/**
 * The app language: the languages offered, their names, and the picker that stores the choice,
 * applies it and restarts the main screen.
 */
public class AppLanguageHelper {

	/**
	 * The order matters: the dialog's rows, and the index it reports back, follow this array.
	 */
	static final String[] LANGUAGES = {"en", "de", "es", "fr", "it", "nl", "pl", "pt", "ru", "sv"};

	/**
	 * @return the language's name in that language, e.g. "Deutsch" for "de"
	 */
	public static String getLanguageName(String code) {
		// Underscores become hyphens because forLanguageTag expects BCP 47 tags, so "pt_BR" is
		// read as "pt-BR".
		Locale locale = Locale.forLanguageTag(code.replace('_', '-'));
		String name = locale.getDisplayName(locale);
		if (name.isEmpty())
			return code;
		// The first letter is capitalized with the language's own rules, so "français" becomes
		// "Français".
		return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
	}

	public static void showAppLanguagePickerDialog(final Activity activity) {
		String[] names = new String[LANGUAGES.length];
		for (int i = 0; i < LANGUAGES.length; i++)
			names[i] = getLanguageName(LANGUAGES[i]);
		// indexOf gives -1 when the stored code is not in LANGUAGES, and the dialog then shows no
		// row checked.
		int checked = java.util.Arrays.asList(LANGUAGES).indexOf(PrefUtils.getAppLanguage(activity));
		new AlertDialog.Builder(activity)
				.setTitle(R.string.core_app_language)
				.setSingleChoiceItems(names, checked, (dialog, which) -> {
					dialog.dismiss();
					setAppLanguage(activity, LANGUAGES[which]);
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	static void setAppLanguage(Activity activity, String code) {
		PrefUtils.setAppLanguage(activity, code);
		LocaleUtils.setLocale(activity.getApplicationContext(), code);
		Intent intent = new Intent(activity, Melrolin.class);
		// Clearing the task leaves only the new screen, so no activity built under the old
		// language stays on the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}
}
