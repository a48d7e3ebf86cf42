/*
 * Receives action parameters to hand to native code.
 */
package com.tencent.up.nbsdk;

public interface IEnterManager {
    void callNativeAction(String actionParams);
}
