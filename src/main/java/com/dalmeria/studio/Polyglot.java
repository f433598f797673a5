/*
 * Stores the user's language code under one shared-storage key and applies it to a context's
 * resources when asked; updateConfiguration reads what setLocale stored.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.dalmeria.studio.data.SharedStorage;

import java.util.Locale;

/**
 * The language the user chose for the app, kept in shared storage.
 */
public class Polyglot {

    private static final String KEY = "_polyglot_locale";

    /**
     * @return the chosen language code, or null when none was chosen
     */
    public static String getLocale(Context context) {
        // The null default is what tells callers that no language has been stored.
        return SharedStorage.getString(context, KEY, null);
    }

    public static void setLocale(Context context, String language) {
        SharedStorage.put(context, KEY, language);
    }

    /**
     * Applies the chosen language to the context's resources.
     */
    public static void updateConfiguration(Context context) {
        String language = getLocale(context);
        if (language != null) {
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            // Lowercasing with Locale.US keeps the result the same under any default locale, so
            // "SR" becomes "sr" even where casing rules differ, as with the Turkish dotless i.
            configuration.locale = new Locale(language.toLowerCase(Locale.US));
            // Strings loaded from these resources after this call use the stored language; nothing
            // changes when no language has been stored.
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
