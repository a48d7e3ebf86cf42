/*
 * Runs one platform signal command and records its outcome for reporting. The constructor copies
 * the message map and fills the result map with every report key, most of them empty. executeTask
 * moves the status forward and checks the run count, the parameters and the OS version. It then
 * acts on the "signal" value: it turns the SDK debug log on or off itself, or it passes the signal
 * to the game's registered callback, and it writes the timings and codes into the result.
 * reportResult sends that map only after executeTask has left the task in a finished status, so it
 * has to be called after executeTask.
 */
package com.tencent.gcloud.transceivertool.command.Pipeline;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.tencent.gcloud.transceivertool.TransceiverManager;
import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;
import com.tencent.gcloud.transceivertool.report.ReportBase;
import com.tencent.gcloud.transceivertool.util.CosSigUtil;
import com.tencent.gcloud.transceivertool.util.FileUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 游戏信号回调任务：平台会在想向游戏发送平台信号的时候，调用SDK接口
 */
public class SignalPipeTask extends TNetCommandTask {
    private String TAG = ConfigConsts.LOG_TAG;

    /**
     * 构造函数
     *
     * @param name   任务名称
     * @param taskid 任务id
     * @param type   数据对应于内部的数据类型
     * @param msg    具体的数据内容
     */
    public SignalPipeTask(String name, long taskid, String type, Map<String, String> msg) {
        this.name = name;
        this.taskID = taskid;
        this.type = type;

        // Every key is created here so that the report keeps the same fields even when executeTask
        // stops early; keys that no later step fills stay as empty strings.
        this.result = new HashMap<>();

        data = new HashMap<>();
        data.putAll(msg);

        result.put("taskid", String.valueOf(taskid));
        // Each task instance gets its own event id from CosSigUtil.getUUID when it is built, not
        // when it runs.
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("client_addr", "");
        result.put("network_type", "");
        result.put("signal_name", "");
        result.put("signal_time", "");
        result.put("signal_result", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    /**
     * 执行单个任务
     */
    @Override
    public void executeTask() {
        long timeBegin = System.currentTimeMillis();
        if (this.status == TaskStatus.TODO.getKey()) {
            this.status = TaskStatus.DOING.getKey();
        } else if (this.status == TaskStatus.DOING.getKey()) {
            this.status = TaskStatus.REDO.getKey();
        } else if (this.status != TaskStatus.REDO.getKey()) {
            LogUtil.e(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", this.taskID, this.status));
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }
        LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d Begin,Current status is %d ", this.taskID, this.status));
        LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d Detail: \ntaskid=%d\n name=%s\n type=%s\n msg=%s",
                this.taskID, this.taskID, this.name, this.type, this.data.toString()));
        try {
            // The counter goes up before the check, so the task runs at most MAX_EXECUTE_COUNT
            // times. For example, with a limit of 3, calls one to three go ahead and the fourth
            // call is discarded. Returns inside this try still pass through the finally block, so
            // event_code and the total time are always written.
            executeCount++;
            if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d Discard: it has run %d times", this.taskID, executeCount));
                this.status = TaskStatus.DISCARD.getKey();
                this.errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }

            //参数校验
            boolean paramIsValid = checkParamValid();
            if (!paramIsValid) {
                LogUtil.e(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d Failed: CheckParamValid fail", this.taskID));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            //OSVerion校验:>=ConfigConsts.MIN_OSVERSON
            boolean osVersionParamIsValid = checkOSVerion();
            if (!osVersionParamIsValid) {
                LogUtil.e(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d Failed: CheckOSVerion fail", this.taskID));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_OSVERSION_UNSUPPORT.getKey();
                return;
            }

            // The network info has to be refreshed here because localIp4 and netaccesstype are
            // read into the result further down.
            TransceiverManager.getInstance().refreshNetworkInfo();

            //校验是否是平台信号回调指令返回
            String contextStr = data.get("signal");
            if (contextStr == null) {
                // 理论这里可能性很低
                LogUtil.e(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d Failed: CheckContext fail", this.taskID));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_AUTH_DECRYPT.getKey();
                return;
            }

            // The comparison ignores case. The two log signals are checked before the callback, so
            // the SDK handles them itself even when the game has registered no callback.
            if (contextStr.compareToIgnoreCase(ConfigConsts.SDK_OPEN_LOG) == 0) {
                LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d signalName=%s:sdk openSDKLogMode execute begin ", this.taskID, contextStr));

                long startTime = System.currentTimeMillis();
                int callbackExecuteRes = openSDKLogMode();
                long executeDuration = System.currentTimeMillis() - startTime;
                this.result.put("signal_time", String.valueOf(executeDuration));

                LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d signalName=%s:sdk openSDKLogMode execute end ", this.taskID, contextStr));
                this.result.put("signal_result", String.valueOf(callbackExecuteRes));
                this.errorCode = ErrorCode.SUCCESS.getKey();
            } else if (contextStr.compareToIgnoreCase(ConfigConsts.SDK_CLOSE_LOG) == 0) {
                LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d signalName=%s:sdk closeSDKLogMode execute begin ", this.taskID, contextStr));

                long startTime = System.currentTimeMillis();
                int callbackExecuteRes = closeSDKLogMode();
                long executeDuration = System.currentTimeMillis() - startTime;
                this.result.put("signal_time", String.valueOf(executeDuration));

                LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d signalName=%s:sdk closeSDKLogMode execute end ", this.taskID, contextStr));
                this.result.put("signal_result", String.valueOf(callbackExecuteRes));
                this.errorCode = ErrorCode.SUCCESS.getKey();
            } else if (TransceiverManager.getInstance().signalPipeCallback == null) {
                LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d Fail:game callback unregisted ", this.taskID));
                this.result.put("signal_time", "0");

                // 游戏未注册信号回调
                this.result.put("signal_result", ErrorCode.ERROR_PROCESS_NO_CMD.getKeyStr());
                this.errorCode = ErrorCode.ERROR_PROCESS_NO_CMD.getKey();
            } else {
                LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d signalName=%s:game callback execute begin ", this.taskID, contextStr));

                long startTime = System.currentTimeMillis();
                // The game receives the JSON text {"signalpipe": signal}. Its int return value is
                // stored as signal_result, while errorCode is set to SUCCESS whatever that value
                // is. Any exception from building the JSON or from the callback is caught below
                // and marks the task FAILED.
                JSONObject eventData = new JSONObject();
                eventData.put("signalpipe", contextStr);
                int callbackExecuteRes = TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(eventData.toString());
                long executeDuration = System.currentTimeMillis() - startTime;
                this.result.put("signal_time", String.valueOf(executeDuration));

                LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d signalName=%s:game callback execute end ", this.taskID, contextStr));
                this.result.put("signal_result", String.valueOf(callbackExecuteRes));
                this.errorCode = ErrorCode.SUCCESS.getKey();
            }

            // These three fields are filled only on paths that reach this point, so after an early
            // return they stay empty.
            this.result.put("client_addr", TransceiverManager.getInstance().localIp4);
            this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            this.result.put("signal_name", contextStr);

            // 任务完成
            this.status = TaskStatus.DONE.getKey();
        } catch (Exception ex) {
            // Any exception in the steps above marks the task FAILED with the unknown-failure
            // code, so it is reported rather than left in DOING.
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d Fail:\n%s ", this.taskID, ex.toString()));
        } finally {
            LogUtil.i(TAG, String.format("[SignalPipeTask.executeTask] Taskid=%d End ", this.taskID));
            // event_code holds the errorCode left by whichever path ran. event_total_time is
            // measured from before the status check, so it includes the validation time as well as
            // the signal handling.
            result.put("event_code", String.valueOf(errorCode));
            long timeEnd = System.currentTimeMillis();
            result.put("event_total_time",
                    String.valueOf(timeEnd - timeBegin));
        }
    }

    @Override
    public boolean checkParamValid() {
        // The checks require both a "type" key and a "signal" key, with a signal from 1 to 25
        // characters long. For example, a 4-character signal passes and a 26-character one fails.
        // The "type" value is checked only for being present, not for its content.
        if (this.data == null) {
            return false;
        }

        if (!this.data.containsKey("type")) {
            return false;
        }

        if (!this.data.containsKey("signal")) {
            return false;
        }

        if (this.data.get("signal") == null || this.data.get("signal").length() < 1 || this.data.get("signal").length() > 25) {
            return false;
        }

        return true;
    }

    @Override
    public void reportResult() {
        // 任务结束后上报结果
        LogUtil.i(TAG, "report status=" + this.status);
        if (this.status != TaskStatus.UPLOAD.getKey()
                && this.status != TaskStatus.REDO.getKey()
                && this.status != TaskStatus.DOING.getKey()
                && this.status != TaskStatus.TODO.getKey()) {
            ReportBase.getInstance().report2Tdm(this.type, this.result);
            this.status = TaskStatus.UPLOAD.getKey();
        }
    }

    private boolean checkOSVerion() {
        boolean paramIsValid = false;
        int osVerion = Build.VERSION.SDK_INT;
        // Versions equal to MIN_OSVERSON are accepted, and only lower SDK levels fail.
        if (osVerion >= ConfigConsts.MIN_OSVERSON) {
            paramIsValid = true;
        }
        return paramIsValid;
    }

    private int openSDKLogMode() {
        // This method needs the application context. Without it, it returns
        // ERROR_DATA_INIT_INVALID and touches no file.
        Context ctx = TransceiverManager.getInstance().getAppContext();
        if (ctx == null) {
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        try {
            String externalPath = FileUtil.getExFileDir(ctx);
            String logFile = externalPath + "/" + ConfigConsts.DEBUG_LOG_FILE;
            // The marker file sits in the directory given by FileUtil.getExFileDir and is created
            // empty if it does not exist yet.
            File logfileHandle = new File(logFile);

            if (!logfileHandle.exists()) {
                logfileHandle.createNewFile();
            }

            // Verbose logging is turned on only when LogUtil.checkDebugLogFile accepts the file.
            // When it does not, the method still returns SUCCESS and the log level stays as it
            // was.
            if (LogUtil.checkDebugLogFile(logFile)) {
                LogUtil.d(TAG, "[SignalPipeTask.openSDKLogMode]: found log file. logfile path: " + logFile);
                LogUtil.setLevel(Log.VERBOSE);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, String.format("[SignalPipeTask.openSDKLogMode]%s", e.toString()));
            // Any exception while resolving the path or creating the file turns into
            // ERROR_SYSTEM_IO. That code is then stored as signal_result, while the task itself
            // still counts as a success.
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }

        LogUtil.i(TAG, "[SignalPipeTask.openSDKLogMode]开启SDK日志模式成功");
        return ErrorCode.SUCCESS.getKey();
    }

    private int closeSDKLogMode() {
        // As in openSDKLogMode, a missing context returns ERROR_DATA_INIT_INVALID before any file
        // is touched.
        Context ctx = TransceiverManager.getInstance().getAppContext();
        if (ctx == null) {
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        try {
            String externalPath = FileUtil.getExFileDir(ctx);
            String logFile = externalPath + "/" + ConfigConsts.DEBUG_LOG_FILE;
            File logfileHandle = new File(logFile);

            // The result of delete is not checked, so the log modes are closed next whether or not
            // the file was actually removed.
            if (logfileHandle.exists()) {
                logfileHandle.delete();
            }

            // 关闭debug日志模式
            LogUtil.closeAllLogMode();

            Log.i(TAG, "[SignalPipeTask.closeSDKLogMode]关闭SDK日志模式成功");
        } catch (Exception e) {
            LogUtil.e(TAG, String.format("[SignalPipeTask.closeSDKLogMode]%s", e.toString()));
            // An exception from the path lookup, the delete or closeAllLogMode becomes
            // ERROR_SYSTEM_IO. In that case closeAllLogMode may not have run.
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }

        return ErrorCode.SUCCESS.getKey();
    }
}
