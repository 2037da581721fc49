package jp.co.quarenia.android.baasatrakuza.listener;

/**
 * Stand-in for the backend SDK's listener: a page of the SDK's WebViews followed an apicall link.
 */
public interface OnRKZWebViewSchemeListener {

    void onComplete();
}
