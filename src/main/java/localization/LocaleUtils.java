/*
 * Applies one language code to the process default locale and to the resources of the given
 * context. The application's resources get it too when they are a different context.
 */
package localization;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Applies the app language chosen in the settings to the default locale and the resources.
 */
public class LocaleUtils {

	/**
	 * @param lang a language code such as "en", "pt-BR" or "zh_TW"; empty keeps the current locale
	 */
	public static void setLocale(Context context, String lang) {
		if (context == null || TextUtils.isEmpty(lang))
			return;
		// Locale.forLanguageTag expects hyphens, so "zh_TW" becomes "zh-TW", Chinese as used in
		// Taiwan.
		Locale locale = Locale.forLanguageTag(lang.replace('_', '-'));
		// Changing the default locale also changes formatting anywhere in the process that relies
		// on it.
		Locale.setDefault(locale);
		updateResources(context.getResources(), locale);
		if (context.getApplicationContext() != null && context.getApplicationContext() != context)
			updateResources(context.getApplicationContext().getResources(), locale);
	}

	@SuppressWarnings("deprecation")
	private static void updateResources(Resources resources, Locale locale) {
		// Works on a copy of the current configuration and changes only its locale.
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
