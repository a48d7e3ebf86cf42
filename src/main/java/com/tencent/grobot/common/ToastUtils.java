/*
 * Lazily created singleton that shows a plain text toast; duration goes straight to
 * Toast.makeText, such as Toast.LENGTH_SHORT.
 */
package com.tencent.grobot.common;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    private static volatile ToastUtils instance = null;

    public static synchronized ToastUtils getInstance() {
        if (instance == null) {
            instance = new ToastUtils();
        }
        return instance;
    }

    public void showTextToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
