/*
 * Template base for host probes. executeTask advances the status, enforces the execute limit and
 * checks parameters. It then refreshes network info, resolves the host through local DNS, hands
 * the first address to the subclass probe, and records timings and an event code in result. The
 * constructor pre-seeds every result key with "", so a report carries the same fields even on
 * failure. reportResult sends result once a run has ended in DONE, FAILED or DISCARD, then marks
 * the task UPLOAD, which makes TransceiverManager drop it.
 */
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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The run that the ping, socket probe and route trace tasks share: status and execute limit,
 * parameter check, DNS resolution of msg "url", then probe() of the first address.
 */
public abstract class HostProbeTask extends TNetCommandTask {

    protected HostProbeTask(String a_name, long a_taskid, String a_type, HashMap<String, String> a_msg, String... resultKeys) {
        name = a_name;
        taskID = a_taskid;
        type = a_type;
        data = new HashMap<String, String>();
        // Copied, so the defaults that checkProbeParams puts do not change the caller's map.
        data.putAll(a_msg);
        result = new HashMap<String, String>();
        result.put("taskid", String.valueOf(a_taskid));
        // A fresh random UUID for each task, so each report is a separate event.
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", a_name);
        result.put("client_addr", "");
        result.put("network_type", "");
        result.put("server_addr", "");
        result.put("local_dns", "");
        result.put("domain_url", "");
        result.put("dns_resolve_time", "");
        // Subclass keys are pre-seeded too; for example, PingTask adds ping_result, ping_loss and
        // ping_avg.
        for (String key : resultKeys) {
            result.put(key, "");
        }
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    /** Probes the resolved address and puts the task's own result fields. */
    protected abstract void probe(String ip) throws Exception;

    /** Checks or defaults the task's own parameters; url and type are checked already. */
    protected abstract boolean checkProbeParams();

    @Override
    public void executeTask() {
        String tag = "[" + getClass().getSimpleName() + ".executeTask]";
        long startTime = System.currentTimeMillis();
        if (status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if (status == TaskStatus.DOING.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else if (status != TaskStatus.REDO.getKey()) {
            LogUtil.e(TAG, String.format("%s Taskid=%d current status %d can not execute here,so this task is discarded!", tag, taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }
        try {
            // The count rises before the check. With MAX_EXECUTE_COUNT at 3, calls 1 to 3 run and
            // call 4 sets DISCARD.
            executeCount++;
            if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("%s Taskid=%d Discard: it has run %d times", tag, taskID, executeCount));
                status = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }
            if (!checkParamValid()) {
                LogUtil.e(TAG, String.format("%s Taskid=%d Failed: checkParamValid false", tag, taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }
            // Refreshed on every run, so network_type reflects the moment of this probe.
            TransceiverManager.getInstance().refreshNetworkInfo();
            String url = data.get("url");
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("local_dns", TransceiverManager.getInstance().localDns4);
            result.put("domain_url", url);
            // The DNS time covers only the getIPByLocalDns call.
            long dnsTime = System.currentTimeMillis();
            ArrayList<String> ips = NetUtil.getIPByLocalDns(url);
            result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dnsTime));
            // The host cannot be resolved: server_addr, client_addr and the probe fields stay "".
            if (ips.isEmpty()) {
                LogUtil.e(TAG, String.format("%s Taskid=%d Failed: can not resolve %s", tag, taskID, url));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_DNS_RESOLVE.getKey();
                return;
            }
            // Only the first address is probed, even when DNS returns several.
            String ip = ips.get(0);
            result.put("server_addr", ip);
            result.put("client_addr", ip.contains(":") ? TransceiverManager.getInstance().localIp6 : TransceiverManager.getInstance().localIp4);
            probe(ip);
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("%s Taskid=%d Fail:\n%s", tag, taskID, e.toString()));
        } finally {
            // Runs on every exit from the try, including the early returns inside it, so the
            // result holds the final code and the milliseconds since entry.
            result.put("event_code", String.valueOf(errorCode));
            result.put("event_total_time", String.valueOf(System.currentTimeMillis() - startTime));
        }
    }

    @Override
    public boolean checkParamValid() {
        // msg must contain a "type" key, though its value is not checked.
        if (data == null || !data.containsKey("type"))
            return false;
        // A missing or empty url fails before the subclass check, so checkProbeParams can assume a
        // url.
        if (data.get("url") == null || data.get("url").length() < 1)
            return false;
        return checkProbeParams();
    }

    /** Puts the default for a count parameter that is missing or outside 1..max. */
    protected void defaultCount(String key, int max, int defaultValue) {
        // Example with max 10 and default 4: "7" stays, while "0", "12", "abc" or a missing key
        // become "4".
        try {
            int count = Integer.valueOf(data.get(key));
            if (count < 1 || count > max)
                data.put(key, String.valueOf(defaultValue));
        } catch (Exception e) {
            data.put(key, String.valueOf(defaultValue));
        }
    }

    @Override
    public void reportResult() {
        LogUtil.i(TAG, "report status=" + status);
        // Skips while no run has finished or after an upload, so each finished result is sent only
        // once.
        if (status == TaskStatus.UPLOAD.getKey() || status == TaskStatus.REDO.getKey() || status == TaskStatus.DOING.getKey() || status == TaskStatus.TODO.getKey())
            return;
        ReportBase.getInstance().report2Tdm(type, result);
        // Set even when report2Tdm returns false, so a send that fails is not retried.
        status = TaskStatus.UPLOAD.getKey();
    }
}
