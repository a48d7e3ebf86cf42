/*
 * One process-wide holder of a Context, read by the download code and FuncUtils.
 */
package com.tencent.up.nb.update.download.util;

import android.content.Context;

public class GlobalUtil {
    private static final GlobalUtil sInstance = new GlobalUtil();
    private Context mContext;

    public static GlobalUtil getInstance() {
        return sInstance;
    }

    public void setContext(Context context) {
        // Keeps the application context, so an Activity passed in is not held; null clears it.
        mContext = context == null ? null : context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }
}
