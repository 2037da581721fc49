/*
 * Intercepts WebView navigations. A URL with scheme apicall and host ticket counts as a completion
 * signal: its ticketgroup_cd and buy_history_no query values go to the listener given at
 * construction, and the navigation is consumed. Every other URL gets the default handling.
 */
package jp.co.quarenia.android.baasatrakuza.client;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * RKZチケット購入WebViewクライアントクラス
 *
 */
public class TicketBuyRKZWebViewClient extends WebViewClient {

    public TicketBuyRKZWebViewClient(@NonNull OnCompleteListener listener) {
        this.listener = listener;
    }

    private OnCompleteListener listener;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // True tells the WebView not to load the URL, and it stays true for the apicall case.
        boolean retVal = true;

        final Uri orgUri = Uri.parse(url);

        if (orgUri.getScheme().equals("apicall") && orgUri.getHost().equals("ticket")) {

            // Uri.getQueryParameter returns null for a missing parameter, so the listener may
            // receive nulls.
            String ticketGroupCode = orgUri.getQueryParameter("ticketgroup_cd");
            String buyHistoryNo    = orgUri.getQueryParameter("buy_history_no");

            listener.onComplete(ticketGroupCode, buyHistoryNo);
        } else {
            // APIでないURLの場合デフォルトの動作をする
            retVal = super.shouldOverrideUrlLoading(view, url);
        }

        return retVal;
    }

    public interface OnCompleteListener {
        void onComplete(String ticketGroupCode, String buyHistoryNo);
    }

    public OnCompleteListener getListener() {
        return listener;
    }
}
