// Stand-in for the Hippy JS engine's holder of the application context, set by HippyEngine.create.
package com.tencent.mtt.hippy.utils;

import android.content.Context;

public class ContextHolder {
    private static Context sAppContext;

    public static void initAppContext(Context context) {
        sAppContext = context;
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
