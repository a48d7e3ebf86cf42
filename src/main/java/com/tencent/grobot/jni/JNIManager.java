/*
 * Declares static native callbacks and recording controls backed by the "grobot" library, which is
 * loaded once when the class initialises.
 */
package com.tencent.grobot.jni;

import com.tencent.grobot.common.TLog;

public class JNIManager {

    public static native void urlCallback(String url);

    public static native void onGRobotShow();

    public static native void onGRobotClose();

    public static native void startRecord();

    public static native void stopRecord(int cancel);

    public static JNIManager sInstance = null;

    /**
     * Lazy singleton under the class lock; the native methods are static and do not need it.
     */
    public static synchronized JNIManager getsInstance(){
        if(sInstance == null){
            sInstance = new JNIManager();
        }
        return sInstance;
    }

    static {
        // Catching Throwable lets the class load even if the library fails; calls to the native
        // methods would then throw UnsatisfiedLinkError.
        try {
            TLog.e("grobot_so", "load library!");
            System.loadLibrary("grobot");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
