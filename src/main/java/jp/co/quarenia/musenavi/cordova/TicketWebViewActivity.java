/*
 * Hosts the ticket-purchase WebView, built from the URL and member access token that the plugin
 * passes as intent extras. Each completed purchase goes to the callback stored under
 * "showTicketWebView" as a "ticketBought" event that keeps the callback open. Destroying the
 * activity sends a final "closed" event that records whether any purchase happened.
 */
package jp.co.quarenia.musenavi.cordova;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import jp.co.quarenia.android.baasatrakuza.client.TicketBuyRKZWebView;
import jp.co.quarenia.android.baasatrakuza.client.TicketBuyRKZWebViewClient;
import jp.co.quarenia.android.baasatrakuza.model.User;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketWebViewActivity extends AbstractWebViewActivity {

    public static final String EXTRA_URL = EXTRA_PREFIX + ".URL";
    public static final String EXTRA_USER_ACCESS_TOKEN = EXTRA_PREFIX + ".USER_ACCESS_TOKEN";
    /**
     * Set when any purchase completes and never cleared, so it stays true for the rest of this
     * activity's life, even after several purchases.
     */
    private boolean isTicketBought;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        JSONObject message = new JSONObject();
        try {
            message.put("eventName", "closed");
            message.put("isTicketBought", isTicketBought);
        } catch (JSONException e) {}
        // Sent without keepCallback, so this is the last result the JavaScript side receives for
        // the call; it is sent whenever the activity is destroyed, whether or not a ticket was
        // bought.
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        getCallbackContext().sendPluginResult(result);
    }

    @Override
    protected void loadWebView() {
        Intent intent = getIntent();
        User user = new User();
        user.setUserAccessToken(intent.getStringExtra(EXTRA_USER_ACCESS_TOKEN));
        TicketBuyRKZWebViewClient webViewClient = new TicketBuyRKZWebViewClient(new TicketBuyRKZWebViewClient.OnCompleteListener() {
            @Override
            public void onComplete(String ticketgroupCd, String buyHistoryNo) {
                onTicketBought(ticketgroupCd, buyHistoryNo);
            }
        }) {
            // Shows the progress bar when a page begins loading; the two overrides below hide it
            // again on finish or on a load error.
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
        String url = intent.getStringExtra(EXTRA_URL);
        setWebView(new TicketBuyRKZWebView(this, url, user, webViewClient));
    }

    private void onTicketBought(String ticketgroupCd, String buyHistoryNo) {
        isTicketBought = true;
        JSONObject event = new JSONObject();
        try {
            event.put("eventName", "ticketBought");
            event.put("ticketgroupCd", ticketgroupCd);
            event.put("buyHistoryNo", buyHistoryNo);
        } catch (JSONException e) {}
        PluginResult result = new PluginResult(PluginResult.Status.OK, event);
        // keepCallback lets later purchases and the final "closed" message reuse the same
        // callback; without it, the callback would close after the first purchase.
        result.setKeepCallback(true);
        getCallbackContext().sendPluginResult(result);
    }

    private CallbackContext getCallbackContext() {
        return CallbackContextLocator.getCallbackContext("showTicketWebView");
    }
}
