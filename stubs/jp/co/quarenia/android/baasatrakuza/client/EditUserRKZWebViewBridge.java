package jp.co.quarenia.android.baasatrakuza.client;

import android.content.Context;

import jp.co.quarenia.android.baasatrakuza.model.User;

/**
 * Stand-in for the backend SDK's user-edit WebView: the user-edit page under the base URL.
 */
public class EditUserRKZWebViewBridge extends RKZWebViewBridge {

    public EditUserRKZWebViewBridge(Context context, User user, RKZWebViewClient webViewClient) {
        super(context, Preference.getInstance().getBaseUrl(context) + "user/edit", user, webViewClient);
    }
}
