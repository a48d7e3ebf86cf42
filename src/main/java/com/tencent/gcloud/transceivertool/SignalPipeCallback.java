/*
 * One-method callback that receives system information as a JSON string and returns an int.
 */
package com.tencent.gcloud.transceivertool;

// Implemented by the game (a Unity AndroidJavaProxy or native code) to receive platform signals.
public interface SignalPipeCallback {
    int notifySystemInfo(String json);
}
