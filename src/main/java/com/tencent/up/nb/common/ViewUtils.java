/*
 * Converts dp to pixels and rounds: with density 2.0, 1.3dp gives 2.6 + 0.5 = 3.1, truncated to 3.
 */
package com.tencent.up.nb.common;

import android.content.Context;

public class ViewUtils {
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
