package jp.co.quarenia.android.baasatrakuza.client;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.quarenia.android.baasatrakuza.listener.OnRKZWebViewSchemeListener;

/**
 * Stand-in for the backend SDK's WebView client: a link in the apicall scheme completes the page
 * and is not loaded; any other link loads as usual.
 */
public class RKZWebViewClient extends WebViewClient {

    private final OnRKZWebViewSchemeListener listener;

    public RKZWebViewClient(OnRKZWebViewSchemeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if ("apicall".equals(Uri.parse(url).getScheme())) {
            listener.onComplete();
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
