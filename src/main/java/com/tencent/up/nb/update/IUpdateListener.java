/*
 * Callbacks for an update: the request's outcome and NB use, then the download's outcome.
 */
package com.tencent.up.nb.update;

public interface IUpdateListener {
    void onRequestResult(boolean succ, boolean useNB);

    void onDownloadResult(boolean succ);
}
