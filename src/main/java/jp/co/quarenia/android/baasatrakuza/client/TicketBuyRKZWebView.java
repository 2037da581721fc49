/*
 * Builds a WebView that opens a ticket purchase page. The full constructor installs the given
 * client, turns on JavaScript, appends an SDK tag and a locale-derived string to the user agent,
 * then POSTs a parameter string in fixed order to the base URL. The one-argument constructor does
 * none of this.
 */
package jp.co.quarenia.android.baasatrakuza.client;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import java.util.Locale;

import jp.co.quarenia.android.baasatrakuza.model.User;
import jp.co.quarenia.android.baasatrakuza.util.LocaleUtil;

/**
 * RKZでチケット購入WebViewブリッジ
 *
 */
public class TicketBuyRKZWebView extends WebView {

    public TicketBuyRKZWebView(Context context) {
        super(context);
    }


    public TicketBuyRKZWebView(Context context, String baseUrl, User user, @NonNull TicketBuyRKZWebViewClient webViewClient) {
        super(context);

        Preference preference = Preference.getInstance();

        // Values are appended as they are. Each piece starts with '&' so that it can follow the
        // first parameter in the body below.
        String userAccessTokenParam = "&user_access_token=" + user.getUserAccessToken();
        String tenantSecurityKeyParam = "&tenant_security_key=" + preference.getTenantSecurityKey(context);


        // The client is set before postUrl, so redirects from the very first load already reach
        // it.
        this.setWebViewClient(webViewClient);

        getSettings().setJavaScriptEnabled(true);
        String defaultUserAgent = getSettings().getUserAgentString();
        Locale locale = preference.getLocale(context);
        getSettings().setUserAgentString(defaultUserAgent + "BaaS@rakuzaSDK/2.1.0 (" + LocaleUtil.getUser(locale) + ")");

        StringBuilder sb = new StringBuilder();
        sb.append("pixim_member_init_action=0002");
        sb.append(userAccessTokenParam);
        sb.append(tenantSecurityKeyParam);
        sb.append("&web_view_redirect=0001");

        // getBytes() uses the platform default charset. The parameters travel as a POST body to
        // baseUrl, not as a query string.
        postUrl(baseUrl, sb.toString().getBytes());

    }

}
