// Stand-in for the cloud upload client: posts the files to the upload server at SERVER_URL_PROPERTY.
package com.tencent.pandora.libtcloudupload.videoupload;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Sends a video (and its cover) or a media file to the upload server on a worker thread. Progress
 * counts the bytes sent; the result holds the ids and URLs the server gives, or a failure: -1 for
 * a missing file or a cancel, the HTTP status for a refused upload.
 */
public class TXUGCPublish {
    public static final String SERVER_URL_PROPERTY = "tcloud.upload.url";
    private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8089";

    private final String mCustomKey;
    private TXUGCPublishTypeDef.ITXVideoPublishListener mVideoListener;
    private TXUGCPublishTypeDef.ITXMediaPublishListener mMediaListener;
    private volatile boolean mCancelled;
    private Thread mWorker;

    public TXUGCPublish(Context context, String customKey) {
        mCustomKey = customKey;
    }

    public static String serverUrl() {
        return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
    }

    public void setListener(TXUGCPublishTypeDef.ITXVideoPublishListener listener) {
        mVideoListener = listener;
    }

    public void setListener(TXUGCPublishTypeDef.ITXMediaPublishListener listener) {
        mMediaListener = listener;
    }

    public int publishVideo(final TXUGCPublishTypeDef.TXPublishParam param) {
        if (param == null || mVideoListener == null || mWorker != null) {
            return -1;
        }
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                TXUGCPublishTypeDef.TXPublishResult result = new TXUGCPublishTypeDef.TXPublishResult();
                File cover = param.coverPath == null || param.coverPath.isEmpty() ? null
                        : new File(param.coverPath);
                File[] files = cover == null ? new File[] {new File(param.videoPath)}
                        : new File[] {new File(param.videoPath), cover};
                JSONObject[] answers = new JSONObject[files.length];
                try {
                    upload(param.signature, param.fileName, files, answers);
                    result.videoId = answers[0].getString("id");
                    result.videoURL = answers[0].getString("url");
                    result.coverURL = cover == null ? "" : answers[1].getString("url");
                    result.descMsg = "ok";
                } catch (UploadException e) {
                    result.retCode = e.code;
                    result.descMsg = e.getMessage();
                } catch (Exception e) {
                    result.retCode = -1;
                    result.descMsg = String.valueOf(e.getMessage());
                }
                mVideoListener.onPublishComplete(result);
            }
        }, "TXUGCPublish");
        mWorker.start();
        return 0;
    }

    public int publishMedia(final TXUGCPublishTypeDef.TXMediaPublishParam param) {
        if (param == null || mMediaListener == null || mWorker != null) {
            return -1;
        }
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                TXUGCPublishTypeDef.TXMediaPublishResult result =
                        new TXUGCPublishTypeDef.TXMediaPublishResult();
                JSONObject[] answers = new JSONObject[1];
                try {
                    upload(param.signature, param.fileName,
                            new File[] {new File(param.mediaPath)}, answers);
                    result.mediaId = answers[0].getString("id");
                    result.mediaURL = answers[0].getString("url");
                    result.descMsg = "ok";
                } catch (UploadException e) {
                    result.retCode = e.code;
                    result.descMsg = e.getMessage();
                } catch (Exception e) {
                    result.retCode = -1;
                    result.descMsg = String.valueOf(e.getMessage());
                }
                mMediaListener.onMediaPublishComplete(result);
            }
        }, "TXUGCPublish");
        mWorker.start();
        return 0;
    }

    public void canclePublish() {
        mCancelled = true;
    }

    private void upload(String signature, String fileName, File[] files, JSONObject[] answers)
            throws Exception {
        long total = 0;
        for (File f : files) {
            if (!f.isFile()) {
                throw new UploadException(-1, "file not found: " + f);
            }
            total += f.length();
        }
        long sent = 0;
        byte[] buffer = new byte[64 * 1024];
        for (int i = 0; i < files.length; i++) {
            String name = i == 0 && fileName != null && !fileName.isEmpty() ? fileName
                    : files[i].getName();
            URL url = new URL(serverUrl() + "/upload?key=" + Uri.encode(mCustomKey)
                    + "&name=" + Uri.encode(name));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Signature", signature == null ? "" : signature);
                conn.setFixedLengthStreamingMode(files[i].length());
                try (InputStream in = new FileInputStream(files[i]);
                        OutputStream out = conn.getOutputStream()) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        if (mCancelled) {
                            throw new UploadException(-1, "upload cancelled");
                        }
                        out.write(buffer, 0, n);
                        sent += n;
                        progress(sent, total);
                    }
                }
                int status = conn.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new UploadException(status, "upload refused: " + status);
                }
                try (Scanner s = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                    answers[i] = new JSONObject(s.next());
                }
            } finally {
                conn.disconnect();
            }
        }
    }

    private void progress(long sent, long total) {
        if (mVideoListener != null) {
            mVideoListener.onPublishProgress(sent, total);
        } else {
            mMediaListener.onMediaPublishProgress(sent, total);
        }
    }

    private static class UploadException extends Exception {
        final int code;

        UploadException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
