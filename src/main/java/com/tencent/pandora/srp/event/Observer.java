/*
 * Receives events from EventCenter through SRCommon.runOnMain.
 */
package com.tencent.pandora.srp.event;

public interface Observer {
    void onNotify(Event event);
}
