package com.tencent.up.nb.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web page view of the "NBWebView" component; links open inside it.
 */
public class NBWebView extends WebView {
    @SuppressLint("SetJavaScriptEnabled")
    public NBWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
    }
}
