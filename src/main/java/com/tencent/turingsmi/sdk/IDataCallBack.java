/*
 * Client callback told whether a gesture produced data, and later given an upload's result.
 */
package com.tencent.turingsmi.sdk;

public interface IDataCallBack {

    /**
     * @return {@code true} to upload the sample now
     */
    boolean onDataCallBack(boolean hasData);

    void onUploadResult(UploadResult result);
}
