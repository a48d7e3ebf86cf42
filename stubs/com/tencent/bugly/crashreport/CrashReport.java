// Stand-in for the Bugly crash reporter: keeps the crash filter that the app sets.
package com.tencent.bugly.crashreport;

import android.util.Log;

public class CrashReport {
    private static String crashFilter;

    public static void setCrashFilter(String filter) {
        crashFilter = filter;
        Log.i("CrashReport", "crash filter: " + crashFilter);
    }
}
