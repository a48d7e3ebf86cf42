/*
 * Per-URL download record; mState is volatile because a worker thread writes it.
 */
package com.tencent.up.nb.update.download.data;

public class DownloadInfo {
    public String mUrl;
    public String mFileName;
    public volatile int mState;
}
