package com.tencent.gcloud.transceivertool.command.DetectNet;

import com.tencent.gcloud.transceivertool.TransceiverManager;
import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;
import com.tencent.gcloud.transceivertool.report.ReportBase;
import com.tencent.gcloud.transceivertool.util.CosSigUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;
import com.tencent.gcloud.transceivertool.util.NetUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Echo probe of a host (msg: url, count): every reply time in ms, or -1 when lost, then the loss
 * count and the average of the replies.
 */
public class PingTask extends TNetCommandTask {

    public PingTask(String a_name, long a_taskid, String a_type, HashMap<String, String> a_msg) {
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
        result.put("ping_result", "");
        result.put("ping_loss", "");
        result.put("ping_avg", "");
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
            LogUtil.e(TAG, String.format("[PingTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }
        try {
            executeCount++;
            if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("[PingTask.executeTask] Taskid=%d Discard: it has run %d times", taskID, executeCount));
                status = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }
            if (!checkParamValid()) {
                LogUtil.e(TAG, String.format("[PingTask.executeTask] Taskid=%d Failed: checkParamValid false", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }
            TransceiverManager.getInstance().refreshNetworkInfo();
            String url = data.get("url");
            int count = Integer.valueOf(data.get("count"));
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("local_dns", TransceiverManager.getInstance().localDns4);
            result.put("domain_url", url);
            long dnsTime = System.currentTimeMillis();
            ArrayList<String> ips = NetUtil.getIPByLocalDns(url);
            result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dnsTime));
            if (ips.isEmpty()) {
                LogUtil.e(TAG, String.format("[PingTask.executeTask] Taskid=%d Failed: can not resolve %s", taskID, url));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_DNS_RESOLVE.getKey();
                return;
            }
            String ip = ips.get(0);
            result.put("server_addr", ip);
            result.put("client_addr", ip.contains(":") ? TransceiverManager.getInstance().localIp6 : TransceiverManager.getInstance().localIp4);
            InetAddress address = InetAddress.getByName(ip);
            StringBuilder times = new StringBuilder();
            int loss = 0;
            long total = 0;
            for (int i = 0; i < count; i++) {
                long begin = System.currentTimeMillis();
                boolean reached = address.isReachable(ConfigConsts.MAX_SOCKTIME);
                long cost = System.currentTimeMillis() - begin;
                if (reached) {
                    total += cost;
                } else {
                    loss++;
                }
                times.append(i == 0 ? "" : ";").append(reached ? cost : -1);
            }
            result.put("ping_result", times.toString());
            result.put("ping_loss", String.valueOf(loss));
            result.put("ping_avg", String.valueOf(loss < count ? total / (count - loss) : -1));
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("[PingTask.executeTask] Taskid=%d Fail:\n%s", taskID, e.toString()));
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
        try {
            int count = Integer.valueOf(data.get("count"));
            if (count < 1 || count > ConfigConsts.PROBE_MAX_TIMES)
                data.put("count", String.valueOf(ConfigConsts.PROBE_DEFAULT_TIMES));
        } catch (Exception e) {
            data.put("count", String.valueOf(ConfigConsts.PROBE_DEFAULT_TIMES));
        }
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
