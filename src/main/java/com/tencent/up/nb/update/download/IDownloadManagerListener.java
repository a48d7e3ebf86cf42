/*
 * Receives DownloadManager's state changes and per-chunk progress, keyed by download URL.
 */
package com.tencent.up.nb.update.download;

public interface IDownloadManagerListener {
    void onDownloadStateChanged(String downloadUrl, int state, int errorCode, String errorMsg);

    void onDownloadProgressChanged(String downloadUrl, long receivedLength, long totalLength);
}
