/*
 * Sends blocking HTTP GET or JSON POST requests and returns the reply body decoded as UTF-8. Both
 * get and post go through one private request method, which makes a POST only when a body is
 * given. Any exception or non-2xx status is logged through LogUtil and turned into null, so
 * callers must check for null. The timeouts are per-instance fields, so the setters affect only
 * later requests made through the same object.
 */
package com.tencent.gcloud.transceivertool.util;

import com.tencent.gcloud.transceivertool.constant.ConfigConsts;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    /**
     * Both values are in milliseconds, as HttpURLConnection takes them, and start at
     * ConfigConsts.MAX_HTTPTIME.
     */
    private int mConnectTimeout = ConfigConsts.MAX_HTTPTIME;
    private int mReadTimeout = ConfigConsts.MAX_HTTPTIME;

    public void setmConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    public void setmReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    public String get(String url) {
        return request(url, null);
    }

    public String post(String url, String body) {
        return request(url, body);
    }

    // Returns the reply body, or null on any failure or a non-2xx reply.
    private String request(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(mConnectTimeout);
            connection.setReadTimeout(mReadTimeout);
            // A non-null body, even an empty string, makes the request a POST; null leaves
            // HttpURLConnection's default GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream os = connection.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // getResponseCode sends the request if it has not gone out yet; for example 204 passes
            // this check, while 304 or 404 returns null.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("[HttpUtil.request] %s http code %d", url, code));
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[HttpUtil.request]\n" + e.toString());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
