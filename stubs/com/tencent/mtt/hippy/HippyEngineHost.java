// Stand-in for the Hippy JS engine's host base class: the packages and core bundle an app gives the engine.
package com.tencent.mtt.hippy;

import android.app.Application;

import com.tencent.mtt.hippy.bridge.bundleloader.HippyBundleLoader;

import java.util.List;

public abstract class HippyEngineHost {
    protected final Application mApplication;

    public HippyEngineHost(Application application) {
        mApplication = application;
    }

    protected abstract List<HippyAPIProvider> getPackages();

    protected HippyBundleLoader getCoreBundleLoader() {
        return null;
    }

    public HippyGlobalConfigs getHippyGlobalConfigs() {
        return null;
    }

    protected boolean enableHippyBufferBridge() {
        return false;
    }
}
