/*
 * Configures a Hippy engine host. It collects API provider packages through the add methods and
 * returns them from getPackages. The core JS bundle comes from a file on disk when one was found,
 * and from the app's assets otherwise. Both getters return current state, so packages and the
 * bundle path must be set before the engine asks for them.
 */
package com.tencent.up.nb.engine;

import android.app.Application;

import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngineHost;
import com.tencent.mtt.hippy.HippyGlobalConfigs;
import com.tencent.mtt.hippy.bridge.bundleloader.HippyAssetBundleLoader;
import com.tencent.mtt.hippy.bridge.bundleloader.HippyBundleLoader;
import com.tencent.mtt.hippy.bridge.bundleloader.HippyFileBundleLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UPNBEngineHost extends HippyEngineHost
{
    private HippyBundleLoader coreBundleLoader;
    private Application mApplication;
    private List<HippyAPIProvider> hippyPackages = new ArrayList<>();
    private NBExceptionHandler.NBExceptionListener exceptionListener;

    public UPNBEngineHost(Application application, NBExceptionHandler.NBExceptionListener listener)
    {
        super(application);
        mApplication = application;
        exceptionListener = listener;
    }

    @Override
    protected List<HippyAPIProvider> getPackages()
    {
        return hippyPackages;
    }


    public void addPackage(HippyAPIProvider hippyPackage)
    {
        if (hippyPackages == null)
        {
            hippyPackages = new ArrayList<>();
        }
        hippyPackages.add(hippyPackage);
    }

    /**
     * A null list is ignored. Otherwise the items are appended in order after any already added,
     * with duplicates kept.
     */
    public void addPackages(List<HippyAPIProvider> packages)
    {
        if (packages == null)
        {
            return;
        }
        if (hippyPackages == null)
        {
            hippyPackages = new ArrayList<>();
        }
        for (HippyAPIProvider hippyPackage : packages)
        {
            hippyPackages.add(hippyPackage);
        }
    }

    public void setCoreBundleLoader(String rootPath)
    {
        // The bundle must sit directly inside rootPath, so "/data/bundles" gives
        // "/data/bundles/base.android.jsbundle".
        File file = new File(rootPath + File.separator + "base.android.jsbundle");

        // If the file is missing, the field keeps its earlier value: either a file loader set
        // before, or null, which makes getCoreBundleLoader fall back to assets.
        if (file.exists())
        {
            coreBundleLoader = new HippyFileBundleLoader(file.getAbsolutePath());
        }
    }

    @Override
    protected HippyBundleLoader getCoreBundleLoader()
    {
        if (coreBundleLoader != null)
        {
            return coreBundleLoader;
        }
        // A new asset loader is built on each call while no file loader has been set.
        return new HippyAssetBundleLoader(mApplication, "base.android.jsbundle");

    }

    /**
     * @return hippy全局配置
     */
    @Override
    public HippyGlobalConfigs getHippyGlobalConfigs()
    {
        return null;
    }

    /**
     * @return 返回一个Hippy Buffer的开关，true为开启
     */
    @Override
    protected boolean enableHippyBufferBridge()
    {
        return true;
    }

}
