package jp.co.quarenia.android.baasatrakuza.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Stand-in for the backend SDK's settings: read from the SDK's own SharedPreferences file
 * "baasatrakuza", where the app stores them.
 */
public class Preference {

    private static final Preference instance = new Preference();

    public static Preference getInstance() {
        return instance;
    }

    public String getTenantSecurityKey(Context context) {
        return preferences(context).getString("tenant_security_key", null);
    }

    /**
     * The stored language tag, else the device's locale.
     */
    public Locale getLocale(Context context) {
        String tag = preferences(context).getString("locale", null);
        return tag == null ? Locale.getDefault() : Locale.forLanguageTag(tag);
    }

    /**
     * The base URL of the backend's pages, ending in '/'.
     */
    public String getBaseUrl(Context context) {
        return preferences(context).getString("base_url", "http://localhost/");
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("baasatrakuza", Context.MODE_PRIVATE);
    }
}
