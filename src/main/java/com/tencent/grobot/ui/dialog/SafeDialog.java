/*
 * Base dialog that removes the title bar and runs its subclass's initView and initData hooks from
 * the constructor, but only when the context is an Activity that is neither finishing nor
 * destroyed. Showing and dismissing are wrapped in try/catch blocks that log errors with TLog
 * instead of throwing. dismissCustomDialog calls the destoryView hook before dismiss, and a back
 * press goes through it too.
 */
package com.tencent.grobot.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.grobot.common.TLog;

public abstract class SafeDialog extends Dialog {

    protected Context context;

    public SafeDialog(@NonNull Context context) {
        this(context, 0);
    }

    /**
     * requestFeature runs first because window features must be requested before any content is
     * set, which initView does. On an early return, context stays null and neither hook runs. If
     * the checks throw, the exception is only logged and setup continues.
     */
    public SafeDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        try {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Skip view setup when the host activity is missing or already going away
            if (!(context instanceof Activity) || ((Activity) context).isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && ((Activity) context).isDestroyed())) {
                return;
            }
        } catch (Exception e) {
            TLog.d("TGClubDialog", ".isFinishing " + e);
        }
        this.context = context;
        initView();
        initData();
    }

    protected abstract void initView();

    /**
     * Only true changes anything: the window is stretched to match its parent in both directions.
     * False leaves the layout as it is.
     */
    public void setFullScreen(boolean isFull) {
        if(isFull){
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    protected void destoryView() {
    }

    protected void initData() {
    }

    /**
     * Skips show when the dialog is already showing. Failures from show are logged, not rethrown.
     */
    public void showCustomDialog() {
        try {
            if (!isShowing()) {
                show();
            }
        } catch (Exception e) {
            TLog.e("TGClubVDialog", "mDialog.show();" + e);
        }
    }

    public void dismissCustomDialog() {
        try {
            TLog.d("TGClubVDialog", "dismissCustomDialog");
            destoryView();
            dismiss();
        } catch (Exception e) {
            TLog.e("TGClubVDialog", "mDialog.dismiss();" + e);
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, dismissCustomDialog still runs, so the destoryView hook
        // also fires on a back press.
        super.onBackPressed();
        dismissCustomDialog();
    }
}
