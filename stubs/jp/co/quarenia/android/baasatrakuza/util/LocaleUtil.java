package jp.co.quarenia.android.baasatrakuza.util;

import java.util.Locale;

/**
 * Stand-in for the backend SDK's locale helper.
 */
public class LocaleUtil {

    /**
     * The locale as the language tag that the SDK's WebViews put into the user agent.
     */
    public static String getUser(Locale locale) {
        return locale.toLanguageTag();
    }
}
