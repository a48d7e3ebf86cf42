/*
 * Runs a one-off HTTP GET for a URL on a new background thread and reports the result to a
 * listener stored under that URL. getUrl registers the listener in the shared map and starts the
 * request. When the worker thread finishes, it looks the listener up by the same URL and calls
 * onResult with a code and a text. The code is 0 with the body, 302 with the Location header for
 * 301 to 303 responses, or a negative code on failure.
 */
package com.tencent.up.nb.update.request;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 支持302
 */
public class URLRequester {

    /**
     * Keyed by request URL, so a second getUrl for the same URL replaces the first listener and
     * only the newer one is called back. ConcurrentHashMap rejects null values, so the listener
     * must be non-null.
     */
    private static ConcurrentHashMap<String, IURLRequestListener> mListenerMap = new ConcurrentHashMap<>();

    /**
     * Returns false only for a null or empty URL. True means the request thread was started, not
     * that the request succeeded.
     */
    public static boolean getUrl(final String requestUrl, IURLRequestListener listener) {
        if (TextUtils.isEmpty(requestUrl))
            return false;
        mListenerMap.put(requestUrl, listener);
        sendUrlRequest(requestUrl);
        return true;
    }

    private static void sendUrlRequest(final String destUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = null;
                HttpURLConnection connection = null;
                int errCode = -1;
                StringBuilder sb = new StringBuilder();
                try {
                    URL url = new URL(destUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(5000);
                    // The stream is opened before the status is read, so an error status, for
                    // which HttpURLConnection throws instead of giving a stream, ends up as code
                    // -103.
                    InputStream in = connection.getInputStream();
                    int respCode = connection.getResponseCode();
                    if (respCode >= 301 && respCode <= 303) {
                        errCode = 302;
                        sb.append(connection.getHeaderField("location"));
                    } else {
                        reader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        // Lines are joined with no separator, so the body's line breaks are lost.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        errCode = 0;
                    }
                } catch (MalformedURLException e) {
                    errCode = -101;
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    errCode = -102;
                    e.printStackTrace();
                } catch (IOException e) {
                    errCode = -103;
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // Because this runs in finally, the listener is called on this worker thread
                    // for success and for every caught failure. On failure the text is whatever
                    // was appended before the exception. An unchecked exception still reaches this
                    // callback, with code -1.
                    if (mListenerMap.containsKey(destUrl)) {
                        IURLRequestListener listener = mListenerMap.get(destUrl);
                        if (listener != null) {
                            listener.onResult(errCode, sb.toString());
                        }
                    }
                }
            }
        }).start();
    }

}
