/*
 * Callback with a request's return code and string.
 */
package com.tencent.up.nb.update.request;

public interface IURLRequestListener {
    void onResult(int retCode, String retString);
}
