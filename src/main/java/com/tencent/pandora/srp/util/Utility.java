/*
 * Reports free space on primary external storage in whole megabytes; the division rounds down, so
 * under 1 MB reads as 0.
 */
package com.tencent.pandora.srp.util;

import android.os.Environment;
import android.os.StatFs;

public class Utility {
    public static class Space {
        public static long getExternalAvailableSpaceInMB() {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return statFs.getAvailableBytes() / (1024 * 1024);
        }
    }
}
