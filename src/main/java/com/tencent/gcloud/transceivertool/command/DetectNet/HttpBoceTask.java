package com.tencent.gcloud.transceivertool.command.DetectNet;

import com.tencent.gcloud.transceivertool.TransceiverManager;
import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;
import com.tencent.gcloud.transceivertool.report.ReportBase;
import com.tencent.gcloud.transceivertool.util.CosSigUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields used here (name, taskID, type, status, errorCode, executeCount, data, result, TAG)
 * come from TNetCommandTask; data holds the incoming parameters and result holds the string fields
 * that reportResult sends.
 */
public class HttpBoceTask extends TNetCommandTask {


    /**
     * Every report key is put with an empty string up front so a report carries the full key set
     * even when execution stops early; event_id is drawn once per instance, so repeated
     * executeTask calls on the same object share it.
     */
    public HttpBoceTask(String a_name, long a_taskid, String a_type, HashMap<String, String> a_msg) {
        name = a_name;
        taskID = a_taskid;
        type = a_type;
        data = new HashMap<String, String>();
        data.putAll(a_msg);
        result = new HashMap<String, String>();
        result.put("taskid", String.valueOf(a_taskid));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", a_name);
        result.put("client_addr", "");
        result.put("network_type", "");
        result.put("server_addr", "");
        result.put("local_dns", "");
        result.put("domain_url", "");
        result.put("file_range", "");
        result.put("method", "");
        result.put("src_md5", "");
        result.put("src_filesize", "");
        result.put("src_filetotal", "");
        result.put("src_nwsinfo", "");
        result.put("dst_md5", "");
        result.put("dst_filesize", "");
        result.put("dst_location", "");
        result.put("dst_filetotal", "");
        result.put("dst_nwsinfo", "");
        result.put("dns_resolve_time", "");
        result.put("connect_time", "");
        result.put("download_time", "");
        result.put("dst_httpcode", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }


    public void executeTask() {
        long startTime = System.currentTimeMillis();
        if (status == TaskStatus.TODO.getKey()) {  // 刚接收到的任务
            status = TaskStatus.DOING.getKey();
        } else if (status == TaskStatus.DOING.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else if (status == TaskStatus.REDO.getKey()) {

        } else {
            LogUtil.e(TAG, String.format("[HttpBoceTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }
        LogUtil.i(TAG, String.format("[HttpBoceTask.executeTask] Taskid=%d Begin,Current status is %d ", taskID, status));
        LogUtil.i(TAG, String.format("[HttpBoceTask.executeTask] Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s", taskID, taskID, name, type, data.toString()));
        try {
            // Every attempt that passes the status check is counted, so the attempt after
            // MAX_EXECUTE_COUNT is discarded; the finally block still stamps event_code and total
            // time for it.
            executeCount++;
            if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("[HttpBoceTask.executeTask] Taskid=%d Discard: it has run %d times", taskID, executeCount));
                status = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }
            if (!checkParamValid()) {
                LogUtil.e(TAG, String.format("[HttpBoceTask.executeTask] Taskid=%d Failed: checkParamValid false", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }
            // Network info is refreshed before its fields are copied, so network_type, local_dns
            // and client_addr describe the current connection.
            TransceiverManager.getInstance().refreshNetworkInfo();
            // These parses cannot throw here because checkParamValid has already parsed both
            // values as integers between 0 and MAX_RANGE_SIZE.
            int rangestart = Integer.valueOf(data.get("rangeStart")).intValue();
            int rangeend = Integer.valueOf(data.get("rangeEnd")).intValue();
            String method = data.get("method");
            String url = data.get("url");
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("server_addr", "");
            result.put("local_dns", TransceiverManager.getInstance().localDns4);
            result.put("domain_url", url);
            // The range is inclusive: rangeStart 0 and rangeEnd 1023 give file_range "0-1023" and
            // src_filesize "1024".
            result.put("file_range", String.format("%d-%d", rangestart, rangeend));
            result.put("method", method);
            result.put("src_md5", data.get("md5"));
            result.put("src_filesize", String.valueOf(rangeend - rangestart + 1));
            result.put("src_filetotal", data.get("srcFileTotal"));
            result.put("src_nwsinfo", data.get("srcNwsInfo"));
            result.put("dst_md5", "");
            result.put("dst_filesize", "");
            result.put("dst_location", "");
            result.put("dst_filetotal", "");
            result.put("dst_nwsinfo", "");
            result.put("dns_resolve_time", "");
            result.put("connect_time", "");
            result.put("download_time", "");
            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            // End minus start must lie in 0..MAX_RANGE_SIZE-1, so the range holds 1 to
            // MAX_RANGE_SIZE bytes; an end before the start, which checkParamValid does not
            // reject, fails here.
            if (rangeend - rangestart < 0 || rangeend - rangestart > ConfigConsts.MAX_RANGE_SIZE - 1) {
                LogUtil.e(TAG, String.format("[HttpBoceTask.executeTask] Taskid=%d Failed: response range error", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }
            // "-1" marks a missing digest and is kept unless the recorded reply code is exactly
            // 206, so a server that ignores Range and answers 200 yields no MD5.
            String md5 = "-1";
            HashMap<String,String> headerMap = generateHeaderMap(data.get("headInfo"));
            // The method match ignores case; anything other than GET or POST fails the task as
            // invalid.
            if (method.compareToIgnoreCase("get") == 0) {
                byte[] respData = getPartRange(url, rangestart, rangeend,headerMap);
                if (result.get("dst_httpcode").compareToIgnoreCase("206") == 0) {
                    md5 = CosSigUtil.md5(respData);
                } else {
                    md5 = "-1";
                }
            }
            else if (method.compareToIgnoreCase("post") == 0) {
                // For POST, extraInfo becomes the request body; checkParamValid defaults it to an
                // empty string.
                byte[] respData = postPartRange(url, rangestart, rangeend,headerMap,data.get("extraInfo"));
                if (result.get("dst_httpcode").compareToIgnoreCase("206") == 0) {
                    md5 = CosSigUtil.md5(respData);
                } else {
                    md5 = "-1";
                }
            }
            else {
                LogUtil.e(TAG, String.format("[HttpBoceTask.executeTask] Taskid=%d Failed: unsupport method", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }
            result.put("dst_md5", md5);
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            // A transport failure inside getPartRange or postPartRange still ends as DONE, but
            // keeps ERROR_HTTP_RESP_NULL as the event code instead of SUCCESS.
            status = TaskStatus.DONE.getKey();
            if (errorCode != ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                errorCode = ErrorCode.SUCCESS.getKey();
            }
        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("[HttpBoceTask.executeTask] Taskid=%d Fail:\n%s", taskID, e.toString()));
        } finally {
            // Runs on every exit from the try, including the returns for discard, invalid
            // parameters, bad range or unsupported method and any exception, so event_code and
            // event_total_time are set in all those cases.
            LogUtil.i(TAG, String.format("[HttpBoceTask.executeTask] Taskid=%d End! ", taskID));
            result.put("event_code", String.valueOf(errorCode));
            long endTime = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(endTime - startTime));
        }
    }


    public boolean checkParamValid() {
        if (data == null)
            return false;
        if (!data.containsKey("type"))
            return false;
        if (!data.containsKey("method") || data.get("method") == null
                || data.get("method").length() < 2)
            return false;
        if (!data.containsKey("md5") || data.get("md5") == null
                || data.get("md5").length() != 32)
            return false;
        if (!data.containsKey("url") || data.get("url") == null
                || data.get("url").length() < 1
                || (!data.get("url").toLowerCase().startsWith("http://") && !data.get("url").toLowerCase().startsWith("https://")))
            return false;
        try {
            // A missing or non-numeric value makes Integer.valueOf throw, which is caught and
            // treated as invalid.
            if (Integer.valueOf(data.get("rangeStart")) > ConfigConsts.MAX_RANGE_SIZE || Integer.valueOf(data.get("rangeStart")) < 0)
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            if (Integer.valueOf(data.get("rangeEnd")) > ConfigConsts.MAX_RANGE_SIZE || Integer.valueOf(data.get("rangeEnd")) < 0)
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (!data.containsKey("headInfo"))
            return false;

        if (!data.containsKey("extraInfo"))
            data.put("extraInfo", "");

        if (!data.containsKey("srcFileTotal"))
            data.put("srcFileTotal", "");

        if (!data.containsKey("srcNwsInfo"))
            data.put("srcNwsInfo", "");


        return true;
    }


    public void reportResult() {
        LogUtil.i(TAG, "report status=" + status);
        if (status == TaskStatus.UPLOAD.getKey() || status == TaskStatus.REDO.getKey() || status == TaskStatus.DOING.getKey() || status == TaskStatus.TODO.getKey())
            return;
        ReportBase.getInstance().report2Tdm(type, result);
        status = TaskStatus.UPLOAD.getKey();
    }


    /**
     * Copies each key of the headInfo JSON object whose value is not JSON null into a header map;
     * on a JSONException it logs and returns the entries added so far, which is an empty map when
     * the text does not parse.
     */
    private HashMap<String, String> generateHeaderMap(String headerJson) {
        HashMap<String, String> headerMap = new HashMap<String, String>();
        try {
            JSONObject root = new JSONObject(headerJson);
            Iterator<String> keys = root.keys();
            String key = null;
            while (keys.hasNext()) {
                key = keys.next();
                if (!root.isNull(key))
                    headerMap.put(key, root.getString(key));
            }
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[HttpBoceTask.generateHeaderMap]\n"+e.toString());
        }
        return headerMap;
    }


    /**
     * The buffer length is the inclusive range capped at MAX_RANGE_SIZE; once the body is read it
     * is cut to the bytes received. The buffer is returned even when the request fails, so callers
     * judge the outcome by dst_httpcode, not by the array.
     */
    private byte[] getPartRange(String url, int start, int end, HashMap<String, String> headerMap) {
        InputStream in = null;
        HttpURLConnection connection = null;
        // From executeTask, rangeStart 0 and rangeEnd 1023 give a 1024-byte buffer; executeTask
        // already keeps the span within MAX_RANGE_SIZE, so the cap does not change it there.
        int equalLength = ConfigConsts.MAX_RANGE_SIZE;
        int realLength = end - start + 1;
        if (realLength > equalLength) {
            realLength = equalLength;
        }
        byte[] d = new byte[realLength];
        try {
            URL u = new URL(url);
            // DNS time comes from a separate lookup of the URL host before the connection opens;
            // connect_time then spans opening, configuring and connecting.
            long startTime = System.currentTimeMillis();
            InetAddress inetAddress = InetAddress.getByName(u.getHost());
            result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - startTime));
            startTime = System.currentTimeMillis();
            connection = (HttpURLConnection) u.openConnection();
            connection.setConnectTimeout(ConfigConsts.MAX_HTTPTIME);
            connection.setReadTimeout(ConfigConsts.MAX_HTTPSTIME);
            for(String key : headerMap.keySet()){
                connection.setRequestProperty(key, headerMap.get(key));
            }
            // Set after the custom headers, so it replaces any Range given in headInfo; the range
            // 0-1023 is sent as "bytes=0-1023".
            connection.setRequestProperty("Range", String.format("bytes=%d-%d", start, end));
            // The host is resolved again to record server_addr, and an IPv6 address, one
            // containing ':', switches client_addr to the local IPv6 address.
            inetAddress = InetAddress.getByName(connection.getURL().getHost());
            result.put("server_addr", inetAddress.getHostAddress());
            if (inetAddress.getHostAddress().contains(":")) {
                result.put("client_addr", TransceiverManager.getInstance().localIp6);
            } else {
                result.put("client_addr", TransceiverManager.getInstance().localIp4);
            }
            connection.connect();
            result.put("connect_time", String.valueOf(System.currentTimeMillis() - startTime));
            startTime = System.currentTimeMillis();
            // getContentLength returns -1 when the length is unknown and is stored as is;
            // dst_filetotal keeps the raw Content-Range value, such as "bytes 0-1023/4096".
            int contentLength = connection.getContentLength();
            result.put("dst_filesize", String.valueOf(contentLength));
            result.put("dst_location", connection.getURL().toExternalForm());
            result.put("dst_httpcode", String.valueOf(connection.getResponseCode()));
            if (connection.getHeaderFields().containsKey("content-range")) {
                result.put("dst_filetotal", String.valueOf(connection.getHeaderField("content-range")));
            }
            if (connection.getHeaderFields().containsKey("x-nws-log-uuid")) {
                result.put("dst_nwsinfo", String.valueOf(connection.getHeaderField("x-nws-log-uuid")));
            }
            in = new BufferedInputStream(connection.getInputStream());
            // For an error status getInputStream throws, so dst_httpcode is already recorded while
            // the catch sets ERROR_HTTP_RESP_NULL and the zero-filled buffer is returned.
            d = readRange(in, d);
            result.put("download_time", String.valueOf(System.currentTimeMillis() - startTime));
            in.close();
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[HttpBoceTask.getPartRange]ERROR\n"+e.toString());
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            // On the normal path the stream is already closed; this block covers the exception
            // path and releases the connection in both cases.
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return d;
    }

    /**
     * Same flow as getPartRange but sends postData as a POST body; here the read timeout is
     * MAX_HTTPTIME, Content-Range and x-nws-log-uuid are not recorded, client_addr is not switched
     * for IPv6, and server_addr is resolved only after the body is read, so it stays empty when
     * the request fails.
     */
    private byte[] postPartRange(String url, int start, int end, HashMap<String, String> headerMap, String postData) {
        InputStream in = null;
        HttpURLConnection connection = null;
        int equalLength = ConfigConsts.MAX_RANGE_SIZE;
        int realLength = end - start + 1;
        if (realLength > equalLength) {
            realLength = equalLength;
        }
        byte[] d = new byte[realLength];
        try {
            URL u = new URL(url);
            long startTime = System.currentTimeMillis();
            InetAddress inetAddress = InetAddress.getByName(u.getHost());
            result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - startTime));
            startTime = System.currentTimeMillis();
            connection = (HttpURLConnection) u.openConnection();
            connection.setConnectTimeout(ConfigConsts.MAX_HTTPTIME);
            connection.setReadTimeout(ConfigConsts.MAX_HTTPTIME);
            for(String key : headerMap.keySet()){
                connection.setRequestProperty(key, headerMap.get(key));
            }
            connection.setRequestProperty("Range", String.format("bytes=%d-%d", start, end));
            // The method and output flags must be set before connect(), because a connected
            // HttpURLConnection cannot change them.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.connect();

            // connect_time ends before the body is sent, so download_time covers both writing
            // postData and reading the reply.
            result.put("connect_time", String.valueOf(System.currentTimeMillis() - startTime));
            startTime = System.currentTimeMillis();
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // getBytes encodes the body with the platform default charset.
            wr.write(postData.getBytes());
            wr.flush();
            wr.close();

            int contentLength = connection.getContentLength();
            result.put("dst_filesize", String.valueOf(contentLength));
            result.put("dst_location", connection.getURL().toExternalForm());
            result.put("dst_httpcode", String.valueOf(connection.getResponseCode()));
            in = new BufferedInputStream(connection.getInputStream());
            d = readRange(in, d);
            in.close();
            result.put("download_time", String.valueOf(System.currentTimeMillis() - startTime));
            inetAddress = InetAddress.getByName(connection.getURL().getHost());
            result.put("server_addr", inetAddress.getHostAddress());
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[HttpBoceTask.postPartRange]ERROR\n"+e.toString());
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return d;
    }

    /**
     * Reads until the buffer is full or the body ends, and returns the bytes received.
     */
    private static byte[] readRange(InputStream in, byte[] d) throws IOException {
        int total = 0;
        int count;
        // Example: a 1024-byte buffer and a body that ends after 600 bytes return a 600-byte copy;
        // a longer body stops being read once 1024 bytes are in, leaving the rest unread.
        while (total < d.length && (count = in.read(d, total, d.length - total)) != -1) {
            total += count;
        }
        return Arrays.copyOf(d, total);
    }
}
