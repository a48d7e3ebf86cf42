/*
 * Completion callback for one transport request; TuringClient passes a null response when nothing
 * was decoded.
 */
package com.tencent.turingsmi.sdk;

import com.tencent.turing.Response;

public interface ISharksCallBack {

    void onFinish(int errCode, int cmdId, int sharkRetCode, int serviceRetCode, Response response);
}
