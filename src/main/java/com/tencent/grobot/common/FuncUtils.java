/*
 * Hides the soft keyboard of the app's current context when that context is an Activity, and hands
 * MD5 hashing to com.tencent.up.nb.common.FuncUtils.
 */
package com.tencent.grobot.common;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.tencent.grobot.GRobotApplication;

public class FuncUtils {

    /**
     * Hides the soft keyboard of the current activity; posted because JS calls it off the UI
     * thread.
     */
    public static void hideSoftkeyboard() {
        final Context context = GRobotApplication.self();
        // A non-Activity context has no window whose keyboard could be hidden, so the call does
        // nothing.
        if (!(context instanceof Activity)) {
            return;
        }
        HandlerUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
                }
            }
        });
    }

    public static String getStringMD5(String str) {
        // The fully qualified name is needed because that class has the same simple name as this
        // one.
        return com.tencent.up.nb.common.FuncUtils.getStringMD5(str);
    }
}
