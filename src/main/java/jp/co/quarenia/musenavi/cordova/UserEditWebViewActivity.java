/*
 * Hosts the user-editing WebView, built from the access token that the plugin passes as an intent
 * extra, and shows a progress bar while pages load.
 */
package jp.co.quarenia.musenavi.cordova;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import jp.co.quarenia.android.baasatrakuza.client.EditUserRKZWebViewBridge;
import jp.co.quarenia.android.baasatrakuza.client.RKZWebViewClient;
import jp.co.quarenia.android.baasatrakuza.listener.OnRKZWebViewSchemeListener;
import jp.co.quarenia.android.baasatrakuza.model.User;

/**
 * UserEditWebView 用のアクティビティクラスです。
 */
public class UserEditWebViewActivity extends AbstractWebViewActivity {

    // WebViewの作成に必要なデータは全てIntentで受け取る
    public static final String EXTRA_USER_ACCESS_TOKEN = EXTRA_PREFIX + ".USER_ACCESS_TOKEN";

    @Override
    protected void loadWebView() {
        Intent intent = getIntent();
        User user = new User();
        // The token comes from the "userAccessToken" argument of showUserEditWebView; unlike the
        // ticket screen, no URL extra is read.
        user.setUserAccessToken(intent.getStringExtra(EXTRA_USER_ACCESS_TOKEN));
        RKZWebViewClient webViewClient = new RKZWebViewClient(new OnRKZWebViewSchemeListener() {
            @Override
            public void onComplete() {
            }
        }) {
            // The progress bar is shown on page start and hidden again on finish or on a load
            // error, so a failed load does not leave it visible.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        };
        // This activity has no callback code of its own; the plugin answers the JavaScript call
        // only in onActivityResult, on RESULT_OK.
        setWebView(new EditUserRKZWebViewBridge(this, user, webViewClient));
    }
}
