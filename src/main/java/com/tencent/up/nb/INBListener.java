/*
 * Receives event logs by key and message, and action parameters for native code.
 */
package com.tencent.up.nb;

public interface INBListener {
    void reportEventLog(String reportkey, String reportmsg);

    void callNativeAction(String actionParams);
}
