/*
 * Static entry point that holds one lazily created TuringSMIImpl. init uses double-checked
 * locking, so only the first successful call builds and initialises it, and later calls with
 * another job are ignored. Every other method checks the instance and its arguments, logs and
 * returns false or an empty string when they are missing, and otherwise delegates.
 */
package com.tencent.turingsmi.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class TuringSMIService {

    private static final String TAG = "TuringSMI";

    private static TuringSMIImpl sInstance;

    public static void init(final Context context,
                            TuringSMIJob job) throws TuringSMIException {
        if (sInstance == null) {
            synchronized (TuringSMIService.class) {
                if (sInstance == null) {
                    TuringSMIImpl curs = new TuringSMIImpl(context, job);
                    // The instance is published only after initTuringSMI returns; if that throws,
                    // sInstance stays null and a later init can try again.
                    curs.initTuringSMI();
                    sInstance = curs;
                }
            }
        }
    }

    public static String getSDKInfo() {
        if (getTuringSMIImpl() == null) {
            Log.i(TAG, "[method: getSDKInfo ] TuringSMIImpl is null");
            return "";
        }
        return getTuringSMIImpl().getSDKInfo();
    }

    /**
     * 开始检测
     */
    public static boolean start(final StartConfig.Builder builder, IDataCallBack callBack) {
        // Start also needs a builder with a non-empty unique id.
        if (builder == null || TextUtils.isEmpty(builder.getUniqueId()) || getTuringSMIImpl() == null) {
            Log.i(TAG,"[method: start ] builder、UniqueId or TuringSMIImpl is null");
            return false;
        }
        return getTuringSMIImpl().start(builder, callBack);
    }

    public static boolean stop(final StopConfig.Builder builder) {
        if (getTuringSMIImpl() == null) {
            Log.i(TAG,"[method: stop ] TuringSMIImpl is null");
            return false;
        }
        return getTuringSMIImpl().stop(builder);
    }

    public static boolean upload(final UploadConfig.Builder builder) {
        if (builder == null || getTuringSMIImpl() == null) {
            Log.i(TAG,"[method: upload ] TuringSMIImpl is null");
            return false;
        }
        return getTuringSMIImpl().upload(builder);
    }

    public static void clearCache() {
        if (getTuringSMIImpl() == null) {
            Log.i(TAG,"[method: clearCache ] TuringSMIImpl is null");
            return;
        }
        getTuringSMIImpl().clearCache();
    }

    /**
     * A synchronized static method locks TuringSMIService.class, the same monitor as the block in
     * init.
     */
    private synchronized static TuringSMIImpl getTuringSMIImpl() {
        return sInstance;
    }
}
