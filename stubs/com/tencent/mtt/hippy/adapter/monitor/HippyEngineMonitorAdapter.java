// Stand-in for the Hippy JS engine's load timing monitor interface.
package com.tencent.mtt.hippy.adapter.monitor;

import com.tencent.mtt.hippy.HippyRootView;

import java.util.List;

public interface HippyEngineMonitorAdapter {
    void reportEngineLoadStart();

    void reportEngineLoadResult(int code, int duration, List<HippyEngineMonitorEvent> loadMonitors, Throwable e);

    void reportModuleLoadComplete(HippyRootView rootView, int loadTime, List<HippyEngineMonitorEvent> loadMonitors);

    boolean needReportBridgeANR();

    void reportBridgeANR(String message);
}
