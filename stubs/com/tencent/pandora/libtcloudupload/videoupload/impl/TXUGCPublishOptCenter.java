// Stand-in for the cloud upload client's warm-up: checks the upload server before the uploads.
package com.tencent.pandora.libtcloudupload.videoupload.impl;

import com.tencent.pandora.libtcloudupload.videoupload.TXUGCPublish;

import java.net.HttpURLConnection;
import java.net.URL;

public class TXUGCPublishOptCenter {
    private static final TXUGCPublishOptCenter sInstance = new TXUGCPublishOptCenter();

    public static TXUGCPublishOptCenter getInstance() {
        return sInstance;
    }

    /** Opens a connection to the upload server ahead of the first upload. */
    public void prepareUpload(final String signature) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(
                            TXUGCPublish.serverUrl() + "/").openConnection();
                    conn.setRequestProperty("Signature", signature == null ? "" : signature);
                    conn.getResponseCode();
                    conn.getInputStream().close();
                } catch (Exception e) {
                    // the upload itself reports an unreachable server
                }
            }
        }, "TXUGCPublishOptCenter").start();
    }
}
