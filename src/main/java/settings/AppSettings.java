/*
 * Hands out settings objects through a provider. Each object holds no state and reads preferences
 * through the running App on every call.
 */
package settings;

import com.melrolin.App;
import com.melrolin.settings.PrefUtils;

/**
 * App-wide settings read by the list adapters. {@code instance.get()} gives the settings of the
 * running application.
 */
public class AppSettings {

    public interface Provider<T> {
        T get();
    }

    /**
     * get builds a new AppSettings every time.
     */
    public static final Provider<AppSettings> instance = AppSettings::new;

    /**
     * The app's UI language code as chosen in the settings ("en" by default).
     */
    public String languageCode() {
        return PrefUtils.getAppLanguage(App.getInstance());
    }
}
