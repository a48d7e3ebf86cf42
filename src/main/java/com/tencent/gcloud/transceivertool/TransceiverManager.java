/*
 * Process-wide singleton that holds the session identity and the network state the probe tasks
 * read, and runs those tasks one at a time on one daemon worker thread. init stores the
 * application context and ids, raises the log level when a debug marker file is accepted, starts
 * the worker once, and queues an init task when the last cloud query is too old. Tasks enter
 * through addTaskList. The worker takes the head, runs executeTask then reportResult, and requeues
 * the task at the tail unless it reached UPLOAD. taskList is the monitor for both the queue and
 * the worker start.
 */
package com.tencent.gcloud.transceivertool;

import android.content.Context;
import android.util.Log;

import com.tencent.gcloud.transceivertool.command.AutoTask.AutoInitTask;
import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;
import com.tencent.gcloud.transceivertool.util.FileUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;
import com.tencent.gcloud.transceivertool.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class TransceiverManager {
    private static TransceiverManager instance;

    public String randomUrl = null;
    /**
     * Written by refreshNetworkInfo on the worker thread; both fields read "NONE" until the first
     * refresh.
     */
    public String netprottype = "NONE";
    public String netaccesstype = "NONE";
    public String localIp4 = "";
    public String localIp6 = "";
    public String localDns4 = "";
    public String openid = "";
    public String version = "";
    public String appid = "";
    public String cloudConfigResp = "";
    /**
     * Milliseconds since the epoch. While it stays 0, init always queues the init task, because
     * the elapsed time then exceeds QUERY_INTERVAL.
     */
    public long lastQueryTaskCloudTime = 0;
    public SignalPipeCallback signalPipeCallback = null;

    private Context appContext = null;
    private Thread worker = null;
    // The running task stays at index 0 until it is done, so index 1 is the next to run.
    private final ArrayList<TNetCommandTask> taskList = new ArrayList<TNetCommandTask>();

    /**
     * synchronized keeps two threads from each creating an instance.
     */
    public static synchronized TransceiverManager getInstance() {
        if (instance == null) {
            instance = new TransceiverManager();
        }
        return instance;
    }

    public void init(Context context, String appid, String openid, String version) {
        // The application context is kept, not the caller's, so holding it for the life of the
        // process does not pin an activity.
        this.appContext = context.getApplicationContext();
        this.appid = appid;
        this.openid = openid;
        this.version = version;
        String exFileDir = getExFileDir();
        // With no external files directory the check is skipped. When LogUtil accepts the marker
        // file in that directory, logging drops to VERBOSE.
        if (exFileDir != null && LogUtil.checkDebugLogFile(exFileDir + "/" + ConfigConsts.DEBUG_LOG_FILE)) {
            LogUtil.setLevel(Log.VERBOSE);
        }
        // The worker is checked and started under the queue lock, so repeated or concurrent init
        // calls start only one thread.
        synchronized (taskList) {
            if (worker == null) {
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runTaskLoop();
                    }
                }, "TransceiverTask");
                // Daemon, so this never-ending loop does not keep the process alive on its own.
                worker.setDaemon(true);
                worker.start();
            }
        }
        // Example: with QUERY_INTERVAL at 600000 ms and lastQueryTaskCloudTime at T, a call at T
        // plus 5 minutes queues nothing, and a call at T plus 11 minutes queues an init task.
        if (System.currentTimeMillis() - lastQueryTaskCloudTime > ConfigConsts.QUERY_INTERVAL) {
            // Index -1 appends, so init waits behind any tasks already queued.
            addTaskList(-1, new AutoInitTask("init", 0, "init", new HashMap<String, String>()));
        }
    }

    public void registerSignalPipeCallback(SignalPipeCallback callback) {
        signalPipeCallback = callback;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Returns null before init or when FileUtil throws, so callers must handle null.
     */
    public String getExFileDir() {
        if (appContext == null) {
            return null;
        }
        try {
            return FileUtil.getExFileDir(appContext);
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[TransceiverManager.getExFileDir]\n" + e.toString());
            return null;
        }
    }

    public String getGamePackageName() {
        return appContext == null ? null : appContext.getPackageName();
    }

    // Runs on the worker thread only: the protocol probe connects sockets.
    public void refreshNetworkInfo() {
        netaccesstype = NetUtil.getNetworkState(appContext);
        netprottype = NetUtil.getNetworkProtocol();
    }

    // index -1 (or out of range) appends.
    public void addTaskList(int index, TNetCommandTask task) {
        synchronized (taskList) {
            // An index equal to size also appends. An insert at index 0 while a task is running
            // still works, because the worker removes its task by reference, not by position.
            if (index < 0 || index > taskList.size()) {
                taskList.add(task);
            } else {
                taskList.add(index, task);
            }
            // Wakes the worker if it is waiting on an empty queue.
            taskList.notifyAll();
        }
    }

    public int getTaskListSize() {
        synchronized (taskList) {
            return taskList.size();
        }
    }

    // Unfinished tasks go back to the end of the queue until their execute limit discards them.
    private void runTaskLoop() {
        while (true) {
            TNetCommandTask task;
            synchronized (taskList) {
                // A loop rather than an if, so a spurious wakeup checks for emptiness again.
                while (taskList.isEmpty()) {
                    try {
                        taskList.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker for good. worker is not reset to null, so a
                        // later init does not start a new one.
                        return;
                    }
                }
                // The task stays in the list while it runs, so getTaskListSize counts it.
                task = taskList.get(0);
            }
            // Runs outside the lock, so callers of addTaskList are not blocked during a network
            // probe.
            try {
                task.executeTask();
                task.reportResult();
            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("[TransceiverManager.runTaskLoop] Taskid=%d %s", task.taskID, e.toString()));
                // Marking UPLOAD here makes the step below drop the task instead of retrying it.
                task.status = TaskStatus.UPLOAD.getKey();
            }
            synchronized (taskList) {
                taskList.remove(task);
                // A task in any other status goes to the tail, so every other queued task runs
                // before its next attempt.
                if (task.status != TaskStatus.UPLOAD.getKey()) {
                    taskList.add(task);
                }
            }
        }
    }
}
