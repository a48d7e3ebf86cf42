/*
 * Returns the full physical display size in pixels, including the areas used by system bars, which
 * getSize would leave out.
 */
package com.tencent.pandora.srp.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class DisplayUtil {
    public static Point getScreenRealMetrics(Context context) {
        Point point = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(point);
        return point;
    }
}
