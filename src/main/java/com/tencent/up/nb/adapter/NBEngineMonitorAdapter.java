/*
 * Writes Hippy engine and module timing data to the log through TLog, so output appears only when
 * TLog's switches allow it. Each timed event is logged with its duration. Bridge ANR reporting is
 * declined, but any message passed to reportBridgeANR is still logged.
 */
package com.tencent.up.nb.adapter;

import com.tencent.mtt.hippy.HippyRootView;
import com.tencent.mtt.hippy.adapter.monitor.HippyEngineMonitorAdapter;
import com.tencent.mtt.hippy.adapter.monitor.HippyEngineMonitorEvent;
import com.tencent.up.nb.common.TLog;

import java.util.List;

/**
 * 将引擎初始化和模块加载的耗时事件输出到日志.
 */
public class NBEngineMonitorAdapter implements HippyEngineMonitorAdapter
{
    public static final String TAG = "HippyEngineMonitor";

    @Override public void reportEngineLoadStart()
    {
    }

    /**
     * 引擎初始化性能事件结果收集
     *
     * @param code         返回码
     * @param duration     总时长
     * @param loadMonitors 耗时事件
     */
    @Override public void reportEngineLoadResult(int code, int duration, List<HippyEngineMonitorEvent> loadMonitors, Throwable e)
    {

        // A failure line with its code is logged only when a throwable is given, and the event
        // loop below runs in either case.
        if (e != null)
            TLog.e(TAG, "code = " + code + " e : " + e.toString());
        if (loadMonitors != null && !loadMonitors.isEmpty())
        {
            for (HippyEngineMonitorEvent monitor : loadMonitors)
            {
                // The duration is end minus start, so an event stamped from 100 to 350 logs a
                // useTime of 250.
                TLog.e(TAG, "initEngine event: " + monitor.eventName + " , useTime: " + (monitor.endTime - monitor.startTime));
            }
        }
    }

    /**
     * 模块加载结果收集
     *
     * @param hippyRootView rootView
     * @param loadTime 加载耗时
     * @param moduleLoadMonitors 加载事件
     *
     */
    @Override public void reportModuleLoadComplete(HippyRootView hippyRootView, int loadTime, List<HippyEngineMonitorEvent> moduleLoadMonitors)
    {
        if (moduleLoadMonitors != null && !moduleLoadMonitors.isEmpty())
        {
            for (HippyEngineMonitorEvent monitor : moduleLoadMonitors)
            {
                TLog.e(TAG, "loadModule module: " + hippyRootView.getName()+ " ,event: " + monitor.eventName + " , useTime: " + (monitor.endTime - monitor.startTime));
            }
        }
    }


    /**
     * Returning false declines bridge ANR reporting.
     */
    @Override public boolean needReportBridgeANR()
    {
        return false;
    }

    @Override public void reportBridgeANR(String message)
    {
        TLog.e(TAG, "reportBridgeANR message: " + message);
    }


}
