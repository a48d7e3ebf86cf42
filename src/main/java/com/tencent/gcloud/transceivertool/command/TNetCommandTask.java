/*
 * Shared state of a queued command task: identity, input and result maps, status and error code
 * held as enum keys, and a run counter. Subclasses implement execute, validate and report.
 */
package com.tencent.gcloud.transceivertool.command;

import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;

import java.util.HashMap;

public abstract class TNetCommandTask {
    public String TAG = ConfigConsts.LOG_TAG;
    public String name;
    public long taskID;
    public String type;
    public HashMap<String, String> data;
    public HashMap<String, String> result;
    public int status = TaskStatus.TODO.getKey();
    public int errorCode = ErrorCode.SUCCESS.getKey();
    /**
     * Raised by HostProbeTask.executeTask and compared with MAX_EXECUTE_COUNT.
     */
    public int executeCount = 0;

    public abstract void executeTask();

    public abstract boolean checkParamValid();

    public abstract void reportResult();
}
