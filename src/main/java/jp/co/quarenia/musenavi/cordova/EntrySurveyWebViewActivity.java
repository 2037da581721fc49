/*
 * Entry and survey screen built on AbstractWebViewActivity. loadWebView reads a URL and a user
 * access token from the intent, wraps the token in a User, and creates an
 * EventEntryRKZWebViewBridge. The bridge gets a client that shows the progress bar while a page
 * loads and hides it when loading finishes or fails. When the client's scheme listener reports
 * completion, the screen ends with RESULT_OK.
 */
package jp.co.quarenia.musenavi.cordova;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import jp.co.quarenia.android.baasatrakuza.client.EventEntryRKZWebViewBridge;
import jp.co.quarenia.android.baasatrakuza.client.RKZWebViewClient;
import jp.co.quarenia.android.baasatrakuza.listener.OnRKZWebViewSchemeListener;
import jp.co.quarenia.android.baasatrakuza.model.User;

/**
 * エントリー・アンケートWebView表示用画面
 *
 */
public class EntrySurveyWebViewActivity extends AbstractWebViewActivity {

    public static final String EXTRA_URL = EXTRA_PREFIX + ".URL";
    public static final String EXTRA_USER_ACCESS_TOKEN = EXTRA_PREFIX + ".USER_ACCESS_TOKEN";

    @Override
    protected void loadWebView() {
        Intent intent = getIntent();

        // Only the access token is set on this User.
        User user = new User();
        user.setUserAccessToken(intent.getStringExtra(EXTRA_USER_ACCESS_TOKEN));

        RKZWebViewClient rkzWebViewClient = new RKZWebViewClient(new OnRKZWebViewSchemeListener() {
            @Override
            public void onComplete() {
                // This gives the same result code as the base class's bottom button, so callers
                // see one success code either way.
                setResult(Activity.RESULT_OK);
                finish();
            }
        }) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Hides the spinner after an error so it does not stay visible. This overload is
                // called only on API 23 and later.
                super.onReceivedError(view, request, error);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        };
        String url = intent.getStringExtra(EXTRA_URL);
        // setWebView adds the bridge to the layout container. progressBar was already bound in
        // onCreate before this method runs.
        setWebView(new EventEntryRKZWebViewBridge(this, url, user, rkzWebViewClient));
    }

}
