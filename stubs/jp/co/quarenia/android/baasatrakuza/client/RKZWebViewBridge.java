package jp.co.quarenia.android.baasatrakuza.client;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import jp.co.quarenia.android.baasatrakuza.model.User;
import jp.co.quarenia.android.baasatrakuza.util.LocaleUtil;

/**
 * Stand-in for the backend SDK: what its WebView bridges share. Opens a page of the backend,
 * posting the user's access token and the tenant security key.
 */
class RKZWebViewBridge extends WebView {

    RKZWebViewBridge(Context context, String url, User user, RKZWebViewClient webViewClient) {
        super(context);
        Preference preference = Preference.getInstance();
        setWebViewClient(webViewClient);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setUserAgentString(getSettings().getUserAgentString()
                + "BaaS@rakuzaSDK/2.1.0 (" + LocaleUtil.getUser(preference.getLocale(context)) + ")");
        String body = "user_access_token=" + Uri.encode(user.getUserAccessToken())
                + "&tenant_security_key=" + Uri.encode(preference.getTenantSecurityKey(context));
        postUrl(url, body.getBytes());
    }
}
