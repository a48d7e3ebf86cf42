/*
 * Receives a recording event id with its error code and extra information.
 */
package com.tencent.pandora.srp;

public interface OnRecordListener {
    void onRecordResult(int eventID, int errorCode, String extraInfo);
}
