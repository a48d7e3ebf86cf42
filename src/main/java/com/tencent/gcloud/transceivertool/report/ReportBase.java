/*
 * Sends task output to the report server. report2Tdm wraps a result map in JSON with the session's
 * type, appid, openid and version and posts it. upload2Tdm streams a zip file as a raw POST body.
 * Both turn every exception into a return value: false for a report and ERROR_HTTP_RESP_NULL for
 * an upload, while an upload reply outside 2xx gives ERROR_HTTP_RESP_CODE.
 */
package com.tencent.gcloud.transceivertool.report;

import com.tencent.gcloud.transceivertool.TransceiverManager;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.util.HttpUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class ReportBase {
    private static ReportBase instance;

    public static synchronized ReportBase getInstance() {
        if (instance == null) {
            instance = new ReportBase();
        }
        return instance;
    }

    public boolean report2Tdm(String type, HashMap<String, String> result) {
        try {
            TransceiverManager manager = TransceiverManager.getInstance();
            JSONObject report = new JSONObject();
            report.put("type", type);
            report.put("appid", manager.appid);
            report.put("openid", manager.openid);
            report.put("version", manager.version);
            // The result map becomes a nested object, e.g.
            // {"type":"...","data":{"taskid":"7",...}}.
            report.put("data", new JSONObject(result));
            HttpUtil client = new HttpUtil();
            // Success means HttpUtil returned a non-null reply.
            return client.post(ConfigConsts.RELEASE_REPORT_URL, report.toString()) != null;
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[ReportBase.report2Tdm]\n" + e.toString());
            return false;
        }
    }

    // Posts the zip file to url; no reply retries, a refused one (auth, bad request) fails.
    public int upload2Tdm(String zipPath, String destName, String url, String authCode, String method) {
        HttpURLConnection connection = null;
        try {
            String target = url + (url.contains("?") ? "&" : "?") + "name=" + URLEncoder.encode(destName, "UTF-8");
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(ConfigConsts.MAX_HTTPSTIME);
            connection.setReadTimeout(ConfigConsts.MAX_HTTPSTIME);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // authCode goes into the Authorization header as it is given.
            connection.setRequestProperty("Authorization", authCode);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // The body is streamed in 4 KB chunks, so the whole file is never held in memory.
            OutputStream os = connection.getOutputStream();
            InputStream in = new FileInputStream(zipPath);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            in.close();
            os.close();
            // Waits for the server's reply: 204 returns SUCCESS and 403 returns
            // ERROR_HTTP_RESP_CODE.
            int code = connection.getResponseCode();
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("[ReportBase.upload2Tdm] %s %s http code %d", method, destName, code));
            return (code >= 200 && code < 300) ? ErrorCode.SUCCESS.getKey() : ErrorCode.ERROR_HTTP_RESP_CODE.getKey();
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[ReportBase.upload2Tdm]\n" + e.toString());
            // Connection errors, timeouts and a missing zip file all end here.
            return ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            // Disconnects on every path, including failures.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
