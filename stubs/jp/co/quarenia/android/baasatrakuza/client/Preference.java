package jp.co.quarenia.android.baasatrakuza.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Stand-in for the backend SDK's settings: read from the SDK's own SharedPreferences file
 * ({@link #NAME}), where the app stores them.
 */
public class Preference {

    public static final String NAME = "baasatrakuza";
    public static final String KEY_TENANT_SECURITY_KEY = "tenant_security_key";
    public static final String KEY_LOCALE = "locale";
    public static final String KEY_BASE_URL = "base_url";

    private static final Preference instance = new Preference();

    public static Preference getInstance() {
        return instance;
    }

    public String getTenantSecurityKey(Context context) {
        return preferences(context).getString(KEY_TENANT_SECURITY_KEY, null);
    }

    /**
     * The stored language tag, else the device's locale.
     */
    public Locale getLocale(Context context) {
        String tag = preferences(context).getString(KEY_LOCALE, null);
        return tag == null ? Locale.getDefault() : Locale.forLanguageTag(tag);
    }

    /**
     * The base URL of the backend's pages, ending in '/'.
     */
    public String getBaseUrl(Context context) {
        return preferences(context).getString(KEY_BASE_URL, "http://localhost/");
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
