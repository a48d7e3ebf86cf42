/*
 * Asks a remote service for the local DNS result that goes with a random host name, and stores a
 * non-empty reply as localDns4 on the shared TransceiverManager singleton. The task takes
 * randomUrl from the manager and, when IPv6 is in use, refreshes localIp6 before the DNS query.
 * AutoInitTask creates randomUrl, resolves it once and then queues this task. executeTask records
 * the outcome in status and errorCode, and reportResult later moves final outcomes to UPLOAD.
 */
package com.tencent.gcloud.transceivertool.command.AutoTask;

import android.util.Base64;

import com.tencent.gcloud.transceivertool.TransceiverManager;
import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;
import com.tencent.gcloud.transceivertool.util.HttpUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;

import java.util.HashMap;

public class AutoDnsTask extends  TNetCommandTask {
    /**
     * The message is copied into a fresh map, so later changes to the caller's map do not reach
     * this task; result starts empty and executeTask never fills it.
     */
    public AutoDnsTask(String taskName, long id, String TaskType, HashMap<String, String> message) {
        name = taskName;
        taskID = id;
        type = TaskType;
        data = new HashMap<String, String>();
        data.putAll(message);
        result = new HashMap<>();
    }

    @Override
    public void executeTask() {
        status = TaskStatus.DOING.getKey();
        LogUtil.i(TAG,"[AutoDnsTask.executeTask] Begin! ");
        try {
            // executeCount rises on every call, including REDO reruns. With a limit of 3, the
            // fourth call is discarded before any network work.
            executeCount++;
            if(executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG,String.format("[AutoDnsTask.executeTask] Taskid=%d Discard: it has run %d times",taskID,executeCount));
                status = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }

            if(!checkParamValid()) {
                LogUtil.e(TAG,String.format("[AutoDnsTask.executeTask] Taskid=%d Failed: CheckParamValid fail",taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            String url = TransceiverManager.getInstance().randomUrl;
            HttpUtil mClient = new HttpUtil();
            mClient.setmConnectTimeout(ConfigConsts.MAX_HTTPSTIME);
            mClient.setmReadTimeout(ConfigConsts.MAX_HTTPSTIME);
            // The IPv6 lookup runs only when the protocol type contains "6" and localIp6 already
            // holds more than three characters. A reply is kept only if it contains a colon, so an
            // empty or non-address body leaves localIp6 unchanged.
            if((TransceiverManager.getInstance().netprottype.contains("6"))
             &&((TransceiverManager.getInstance().localIp6 != null) && (TransceiverManager.getInstance().localIp6.length() > 3))) {
                LogUtil.i(TAG, "[AutoDnsTask.executeTask]  begin get v6ip http request:");
                String ipv6url = ConfigConsts.RELEASE_V6IP_HOST_URL;
                String v6ip = mClient.get(ipv6url);
                LogUtil.i(TAG, "[AutoDnsTask.executeTask] v6ip url :" + ipv6url);
                LogUtil.i(TAG, "[AutoDnsTask.executeTask] getip response:" + v6ip);
                if((v6ip != null) && (v6ip.contains(":"))){
                    TransceiverManager.getInstance().localIp6 = v6ip;
                }
            }
            // The host name is Base64 encoded with NO_WRAP so it stays a single query-string
            // value.
            String autoDnsUrl = String.format("%s?domain=%s", ConfigConsts.RELEASE_LDNS_HOST_URL, Base64.encodeToString(url.getBytes(), Base64.NO_WRAP));
            LogUtil.i(TAG, "[AutoDnsTask.executeTask] autodns url :"+autoDnsUrl);
            // An interrupt during this pause lands in the catch below and marks the task FAILED.
            Thread.sleep(ConfigConsts.MAX_SLEEPTIME);
            String retString = mClient.get(autoDnsUrl);
            // A null or empty reply gives REDO rather than FAILED. Any non-empty body is stored as
            // it is, without parsing.
            if ((retString != null) && (retString.length() > 0)) {
                LogUtil.i(TAG, "[AutoDnsTask.executeTask] dns response:" + retString);
                TransceiverManager.getInstance().localDns4 = retString;
                status = TaskStatus.DONE.getKey();
                errorCode = ErrorCode.SUCCESS.getKey();
            } else {
                LogUtil.e(TAG, "[AutoDnsTask.executeTask] Fail: autodns result is null");
                status = TaskStatus.REDO.getKey();
                errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
            }
        }
        catch (Exception e)
        {
            // Exceptions end as FAILED, unlike an empty reply, which ends as REDO.
            LogUtil.e(TAG,"[AutoDnsTask.executeTask] Fail:\n" + e.toString());
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        }
        finally {
            LogUtil.i(TAG, "[AutoDnsTask.executeTask] Success:" + TransceiverManager.getInstance().localDns4);
        }
    }

    @Override
    public boolean checkParamValid() {
        boolean valid = true;
        if(TransceiverManager.getInstance().randomUrl == null) {
            valid = false;
        }
        return valid;
    }

    @Override
    public void reportResult(){
        LogUtil.i(TAG, "report status=" + status);
        if ((status == TaskStatus.UPLOAD.getKey())
                || (status == TaskStatus.REDO.getKey())
                || (status == TaskStatus.DOING.getKey())
                || (status == TaskStatus.TODO.getKey())) {
            return;
        }
        status = TaskStatus.UPLOAD.getKey();
    }
}
