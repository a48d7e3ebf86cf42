/*
 * A plain WebView subclass with only the context constructor; it adds no behavior.
 */
package com.tencent.up.nb.component;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web page view of the "NBWebView" component.
 */
public class NBWebView extends WebView {
    public NBWebView(Context context) {
        super(context);
    }
}
