/*
 * Fetches task configuration from a cloud endpoint, turns each returned entry into a concrete task
 * queued on the TransceiverManager singleton, and records timings for the exchange. executeTask
 * builds a CCTaskReq from the manager's device and network fields and posts it through
 * queryTaskFromCloud. On success it calls prepareAutoDns, which resolves the random host name once
 * and queues an AutoDnsTask. The manager's cloudConfigResp, localIp4, randomUrl and
 * lastQueryTaskCloudTime are written here as shared state, and reportResult sends the collected
 * result map once the task reaches a final status.
 */
package com.tencent.gcloud.transceivertool.command.AutoTask;

import com.tencent.gcloud.transceivertool.TransceiverManager;
import com.tencent.gcloud.transceivertool.command.DetectNet.BoceTask;
import com.tencent.gcloud.transceivertool.command.DetectNet.HttpBoceTask;
import com.tencent.gcloud.transceivertool.command.DetectNet.PingTask;
import com.tencent.gcloud.transceivertool.command.DetectNet.TracertTask;
import com.tencent.gcloud.transceivertool.command.Pipeline.SignalPipeTask;
import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.command.TransferFile.TransferFileTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;
import com.tencent.gcloud.transceivertool.json.CCTaskConfig;
import com.tencent.gcloud.transceivertool.json.CCTaskConfigSub;
import com.tencent.gcloud.transceivertool.json.CCTaskReq;
import com.tencent.gcloud.transceivertool.report.ReportBase;
import com.tencent.gcloud.transceivertool.util.CosSigUtil;
import com.tencent.gcloud.transceivertool.util.HttpUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AutoInitTask extends TNetCommandTask {

    public AutoInitTask(String taskName, long id, String TaskType, HashMap<String, String> message) {
        name = taskName;
        taskID = id;
        type = TaskType;
        data = new HashMap<String, String>();
        data.putAll(message);
        result = new HashMap<String, String>();
        // response_code is present from the start, so a report sent after a failure before parsing
        // still carries the key.
        result.put("response_code", "");
    }

    @Override
    public void executeTask() {
        // The count is checked before the status switch, so a discarded task never touches the
        // network or its status history.
        executeCount++;
        if(executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
            LogUtil.e(TAG,String.format("[AutoInitTask.executeTask] Taskid=%d Discard: it has run %d times",taskID,executeCount));
            status = TaskStatus.DISCARD.getKey();
            errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
            return;
        }
        long startHttpTime = System.currentTimeMillis();
        if(status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if(status == TaskStatus.DOING.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else if (status != TaskStatus.REDO.getKey()){
            LogUtil.e(TAG,String.format("[AutoInitTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!",taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }
        LogUtil.i(TAG,String.format("[AutoInitTask.executeTask] Taskid=%d Begin,Current status is %d ",taskID,status));
        LogUtil.i(TAG,String.format("[AutoInitTask.executeTask] Taskid=%d Detail: \ntaskid=%d\n name=%s\n type=%s\n msg=%s",taskID,taskID,name,type,data.toString()));

        if(!checkParamValid()) {
            errorCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
            return;
        }

        // Network info is refreshed first so the request carries the current protocol and access
        // type.
        TransceiverManager.getInstance().refreshNetworkInfo();
        CCTaskReq initRequest = new CCTaskReq(TransceiverManager.getInstance().openid,TransceiverManager.getInstance().version,
                TransceiverManager.getInstance().netprottype,TransceiverManager.getInstance().netaccesstype,
                TransceiverManager.getInstance().appid);
        String url = ConfigConsts.RELEASE_CLOUDCONFIG_URL;
        String param_data = initRequest.generatePostParam();
        long ldnscost = 0;
        // A null parameter string fails the task with no HTTP call. ldnscost then stays 0, so
        // http_time equals the total time.
        if(param_data == null) {
            LogUtil.e(TAG,String.format("[AutoInitTask.executeTask] Taskid=%d Failed,generate request info failed ",taskID));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
        } else {
            LogUtil.i(TAG,String.format("[AutoInitTask.executeTask] Taskid=%d  request info \n%s ",taskID,param_data));
            // Status is set to DONE before prepareAutoDns runs, so a slow or failing lookup there
            // cannot change it. After a failure, only ERROR_HTTP_RESP_NULL gives REDO; parse
            // errors become FAILED.
            boolean ret = queryTaskFromCloud(url,param_data);
            if(ret) {
                status = TaskStatus.DONE.getKey();
                errorCode = ErrorCode.SUCCESS.getKey();
                ldnscost = prepareAutoDns();
            } else {
                if(errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                    status = TaskStatus.REDO.getKey();
                    LogUtil.e(TAG,String.format("[AutoInitTask.executeTask] Taskid=%d Failed,response info is null ",taskID));
                } else {
                    status = TaskStatus.FAILED.getKey();
                    LogUtil.e(TAG,String.format("[AutoInitTask.executeTask] Taskid=%d Failed,parse response info failed ",taskID));
                }
            }
        }
        // The total covers the config request and the DNS lookup, and http_time subtracts the
        // lookup: 900 ms total with a 300 ms lookup gives http_time 600. task_num is the size of
        // the manager's whole task list at this point.
        long eventtimecost = System.currentTimeMillis() - startHttpTime;
        LogUtil.i(TAG,String.format("[AutoInitTask.init] process done,cost %dms,errorCode=%d",eventtimecost,errorCode));
        result.put("task_num",String.valueOf(TransceiverManager.getInstance().getTaskListSize()));
        result.put("ldns_time",String.valueOf(ldnscost));
        result.put("http_time",String.valueOf(eventtimecost-ldnscost));
        result.put("event_code",String.valueOf(errorCode));
        result.put("event_total_time",String.valueOf(eventtimecost));
        // This is stamped on failures too, but not on the early returns above.
        TransceiverManager.getInstance().lastQueryTaskCloudTime = System.currentTimeMillis();
    }

    @Override
    public boolean checkParamValid() {
        boolean valid = true;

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
        ReportBase.getInstance().report2Tdm(type, result);
        status = TaskStatus.UPLOAD.getKey();
    }

    /**
     * Returns true only when the response parsed and its entries were queued. A null response sets
     * ERROR_HTTP_RESP_NULL and stores the literal "null" in cloudConfigResp. Any exception while
     * parsing or queuing sets ERROR_DATA_INIT_PARSE, and tasks queued before the exception stay
     * queued.
     */
    private  boolean queryTaskFromCloud(String url, String data) {
        // Type names that need the random host name. "signal" is matched earlier and never gets
        // here. "ldns" only causes randomUrl to be created, since no branch below queues a task
        // for it.
        ArrayList<String> needDnsList = new ArrayList<>(10);
        needDnsList.add("ldns");
        needDnsList.add("ping");
        needDnsList.add("boce");
        needDnsList.add("httpboce");
        needDnsList.add("signal");
        needDnsList.add("tracert");

        CCTaskConfig cloudtask = new CCTaskConfig();
        HttpUtil mHttpClient = new HttpUtil();
        mHttpClient.setmConnectTimeout(ConfigConsts.MAX_HTTPSTIME);
        mHttpClient.setmReadTimeout(ConfigConsts.MAX_HTTPSTIME);
        String response = mHttpClient.post(url,data);
        LogUtil.i(TAG,String.format("[AutoInitTask.queryTaskFromCloud] cloudconfig response:%s\n",response));
        if(response == null) {
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
            TransceiverManager.getInstance().cloudConfigResp = "null";
        } else {
            try {
                TransceiverManager.getInstance().cloudConfigResp = response ;
                JSONObject configJson = new JSONObject(response);
                cloudtask.parseJson(configJson);
                result.put("response_code", String.valueOf(cloudtask.code));
                // localIp4 is overwritten with the ip field of the parsed config on every
                // successful parse.
                TransceiverManager.getInstance().localIp4 = cloudtask.ip;

                // Only the first MAX_TASK_NUM entries are used: with 12 entries and a limit of 10,
                // the last two are ignored.
                int maxconfignum = cloudtask.task.size();
                if(maxconfignum > ConfigConsts.MAX_TASK_NUM) {
                    maxconfignum  =  ConfigConsts.MAX_TASK_NUM;
                }

                for(CCTaskConfigSub taskItem : cloudtask.task.subList(0,maxconfignum))
                {
                    // Names compare case-insensitively. Log and signal entries are queued without
                    // creating randomUrl.
                    if(taskItem.name.compareToIgnoreCase("log") == 0) {
                        TransceiverManager.getInstance().addTaskList(-1,new TransferFileTask(taskItem.name,taskItem.taskID,"log",taskItem.msg));
                        continue;
                    }

                    if(taskItem.name.compareToIgnoreCase("signal") == 0) {
                        TransceiverManager.getInstance().addTaskList(-1,new SignalPipeTask(taskItem.name,taskItem.taskID,"signal",taskItem.msg));
                        continue;
                    }

                    if(needDnsList.contains(taskItem.name.toLowerCase())) {
                        // randomUrl is created once, on the first DNS-dependent entry, and reused
                        // afterwards, so every probe and the later AutoDnsTask share one host
                        // name.
                        if(TransceiverManager.getInstance().randomUrl == null) {
                            TransceiverManager.getInstance().randomUrl = String.format("%s.dnsprobe.example", CosSigUtil.getUUID());
                        }
                        if(taskItem.name.compareToIgnoreCase("ping") == 0) {
                            TransceiverManager.getInstance().addTaskList(-1,new PingTask(taskItem.name,taskItem.taskID,"ping",taskItem.msg));
                        } else if(taskItem.name.compareToIgnoreCase("boce") == 0) {
                            TransceiverManager.getInstance().addTaskList(-1,new BoceTask(taskItem.name,taskItem.taskID,"boce",taskItem.msg));
                        } else if(taskItem.name.compareToIgnoreCase("httpboce") == 0) {
                            TransceiverManager.getInstance().addTaskList(-1,new HttpBoceTask(taskItem.name,taskItem.taskID,"httpboce",taskItem.msg));
                        } else if(taskItem.name.compareToIgnoreCase("tracert") == 0) {
                            TransceiverManager.getInstance().addTaskList(-1,new TracertTask(taskItem.name,taskItem.taskID,"tracert",taskItem.msg));
                        }
                    } else {
                        // Unknown names are only logged and do not fail the parse.
                        LogUtil.i(TAG,String.format("[AutoInitTask.queryTaskFromCloud] unsupport task type %s",taskItem.name));
                    }

                }

            } catch (Exception ee) {
                LogUtil.e(TAG,"[AutoInitTask.queryTaskFromCloud] Parse Remote response Fail!");
                ee.printStackTrace();
                errorCode = ErrorCode.ERROR_DATA_INIT_PARSE.getKey();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the milliseconds spent resolving the random host name. It returns 0 when randomUrl
     * is unset or localDns4 already holds more than one character. The AutoDnsTask is queued only
     * when getByName returns normally; after an exception only the elapsed time is returned.
     */
    private long prepareAutoDns() {
        if(TransceiverManager.getInstance().randomUrl == null) {
            return 0;
        }
        if((TransceiverManager.getInstance().localDns4 != null) && (TransceiverManager.getInstance().localDns4.length() > 1)) {
            return 0; // dns has been resolved
        }
        LogUtil.i(TAG,String.format("[AutoInitTask.prepareAutoDns] randomUrl = %s", TransceiverManager.getInstance().randomUrl));
        long begin = System.currentTimeMillis();
        try {
            // The resolved address is discarded; only the lookup through the system resolver
            // matters here.
            InetAddress.getByName(TransceiverManager.getInstance().randomUrl);
            // In case of not blocking auto dns, start auto dns task ahead of time
            if(TransceiverManager.getInstance().getTaskListSize()>0)  {
                // Index 1 is used only when the list already has entries, and an empty list gets
                // -1. The DNS task always has id 1 and an empty message because it reads its
                // inputs from the manager.
                TransceiverManager.getInstance().addTaskList(1,new AutoDnsTask("dns", 1, "dns", new HashMap<>()));
            } else {
                TransceiverManager.getInstance().addTaskList(-1,new AutoDnsTask("dns", 1, "dns", new HashMap<>()));
            }
        } catch(Exception ee) {
            LogUtil.i(TAG,"[AutoInitTask.prepareAutoDns] InetAddress.getByName timeout");
        }

        long end = System.currentTimeMillis();
        long result = end - begin;
        LogUtil.i(TAG,String.format("[AutoInitTask.prepareAutoDns] getByName cost time is %d",result));
        return result;
    }
}
