/*
 * Declares three static native methods through which the Java side tells the game about a close,
 * an action's result and an event.
 */
package com.tencent.up.nbsdk.jni;

import com.tencent.up.nb.common.TLog;

/**
 * Callbacks to the game. These natives resolve from the "nbsdk" library, loaded the first time
 * this class is used.
 */
public class JNIManager {

    public static native void reportClose();

    public static native void openActionResult(String action, String url);

    public static native void reportEvent(String key, String msg);

    static {
        // Catching Throwable lets the class still load when the library is missing; a native call
        // then throws UnsatisfiedLinkError.
        try {
            TLog.e("nbsdk_so", "load library!");
            System.loadLibrary("nbsdk");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
