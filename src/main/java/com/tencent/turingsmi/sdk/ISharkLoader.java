/*
 * Transport contract shaped like TuringClient.request, plus notification of upload results.
 */
package com.tencent.turingsmi.sdk;

import com.tencent.turing.Response;

public interface ISharkLoader {

    void request(int serviceId, int cmdId, Response request, Response response, ISharksCallBack callBack);

    void onUploadResult(UploadResult result);
}
