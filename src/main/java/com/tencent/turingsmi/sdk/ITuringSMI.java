/*
 * SDK entry point: start and stop capture, upload collected samples and clear stored cache.
 */
package com.tencent.turingsmi.sdk;

public interface ITuringSMI {

    boolean start(StartConfig.Builder builder, IDataCallBack callBack);

    boolean stop(StopConfig.Builder builder);

    boolean upload(UploadConfig.Builder builder);

    void clearCache();
}
