/*
 * setLocale saves a language code under "language_preference" in the default preferences and
 * returns a context built for that language. wrap reads the same key back, falling back to "en",
 * and builds the same kind of context.
 */
package utils;

import android.content.Context;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the language chosen in the settings ("language_preference") to a context.
 */
public class LocaleHelper {

    public static Context setLocale(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("language_preference", language).apply();
        return apply(context, language);
    }

    public static Context wrap(Context base) {
        String language = PreferenceManager.getDefaultSharedPreferences(base).getString("language_preference", "en");
        return apply(base, language);
    }

    private static Context apply(Context context, String language) {
        Locale locale = new Locale(language);
        // Copies the configuration so the given context's own resources keep their locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
