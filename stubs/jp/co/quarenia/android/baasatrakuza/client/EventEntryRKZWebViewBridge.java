package jp.co.quarenia.android.baasatrakuza.client;

import android.content.Context;

import jp.co.quarenia.android.baasatrakuza.model.User;

/**
 * Stand-in for the backend SDK's event entry and survey WebView: the given page.
 */
public class EventEntryRKZWebViewBridge extends RKZWebViewBridge {

    public EventEntryRKZWebViewBridge(Context context, String url, User user, RKZWebViewClient webViewClient) {
        super(context, url, user, webViewClient);
    }
}
