package com.tencent.gcloud.transceivertool.command.DetectNet;

import android.text.TextUtils;

import com.tencent.gcloud.transceivertool.TransceiverManager;
import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;
import com.tencent.gcloud.transceivertool.report.ReportBase;
import com.tencent.gcloud.transceivertool.util.CosSigUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;
import com.tencent.gcloud.transceivertool.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * UDP or TCP probe of a host port (msg: url, port, protocol, probeTimes, content): the setup time,
 * then "send ms;receive ms" per probe, joined with "|" ("0;0" when a probe got no reply).
 */
public class BoceTask extends TNetCommandTask {

    public BoceTask(String a_name, long a_taskid, String a_type, HashMap<String, String> a_msg) {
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
        result.put("dns_resolve_time", "");
        result.put("protocol", "");
        result.put("connect_time", "");
        result.put("probe_result", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {
        long startTime = System.currentTimeMillis();
        if (status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if (status == TaskStatus.DOING.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else if (status != TaskStatus.REDO.getKey()) {
            LogUtil.e(TAG, String.format("[BoceTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }
        try {
            executeCount++;
            if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("[BoceTask.executeTask] Taskid=%d Discard: it has run %d times", taskID, executeCount));
                status = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }
            if (!checkParamValid()) {
                LogUtil.e(TAG, String.format("[BoceTask.executeTask] Taskid=%d Failed: checkParamValid false", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }
            TransceiverManager.getInstance().refreshNetworkInfo();
            String url = data.get("url");
            int probeTimes = Integer.valueOf(data.get("probeTimes"));
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("local_dns", TransceiverManager.getInstance().localDns4);
            result.put("domain_url", url);
            long dnsTime = System.currentTimeMillis();
            ArrayList<String> ips = NetUtil.getIPByLocalDns(url);
            result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dnsTime));
            if (ips.isEmpty()) {
                LogUtil.e(TAG, String.format("[BoceTask.executeTask] Taskid=%d Failed: can not resolve %s", taskID, url));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_DNS_RESOLVE.getKey();
                return;
            }
            String ip = ips.get(0);
            result.put("server_addr", ip);
            result.put("client_addr", ip.contains(":") ? TransceiverManager.getInstance().localIp6 : TransceiverManager.getInstance().localIp4);
            String protocol = data.get("protocol");
            ArrayList<String> probe;
            if (protocol.compareToIgnoreCase("udp") == 0) {
                probe = NetUtil.sendUDPClient(ip, data.get("port"), probeTimes, data.get("content"));
            } else {
                probe = NetUtil.sendTCPClient(ip, data.get("port"), probeTimes, data.get("content"));
            }
            result.put("protocol", protocol);
            result.put("connect_time", probe.get(0));
            result.put("probe_result", TextUtils.join("|", probe.subList(1, probe.size())));
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("[BoceTask.executeTask] Taskid=%d Fail:\n%s", taskID, e.toString()));
        } finally {
            result.put("event_code", String.valueOf(errorCode));
            result.put("event_total_time", String.valueOf(System.currentTimeMillis() - startTime));
        }
    }

    @Override
    public boolean checkParamValid() {
        if (data == null || !data.containsKey("type"))
            return false;
        if (data.get("url") == null || data.get("url").length() < 1)
            return false;
        if (data.get("protocol") == null || (data.get("protocol").compareToIgnoreCase("udp") != 0 && data.get("protocol").compareToIgnoreCase("tcp") != 0))
            return false;
        try {
            int port = Integer.valueOf(data.get("port"));
            if (port < 1 || port > 65535)
                return false;
        } catch (Exception e) {
            return false;
        }
        try {
            int probeTimes = Integer.valueOf(data.get("probeTimes"));
            if (probeTimes < 1 || probeTimes > ConfigConsts.PROBE_MAX_TIMES)
                data.put("probeTimes", String.valueOf(ConfigConsts.PROBE_DEFAULT_TIMES));
        } catch (Exception e) {
            data.put("probeTimes", String.valueOf(ConfigConsts.PROBE_DEFAULT_TIMES));
        }
        if (data.get("content") == null)
            data.put("content", "");
        return true;
    }

    @Override
    public void reportResult() {
        LogUtil.i(TAG, "report status=" + status);
        if (status == TaskStatus.UPLOAD.getKey() || status == TaskStatus.REDO.getKey() || status == TaskStatus.DOING.getKey() || status == TaskStatus.TODO.getKey())
            return;
        ReportBase.getInstance().report2Tdm(type, result);
        status = TaskStatus.UPLOAD.getKey();
    }
}
