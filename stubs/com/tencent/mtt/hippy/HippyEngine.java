// Stand-in for the Hippy JS engine: runs no JS; checks and reads the bundles and builds the packages' modules and components.
package com.tencent.mtt.hippy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.mtt.hippy.adapter.exception.HippyExceptionHandlerAdapter;
import com.tencent.mtt.hippy.adapter.image.HippyImageLoader;
import com.tencent.mtt.hippy.bridge.bundleloader.HippyAssetBundleLoader;
import com.tencent.mtt.hippy.bridge.bundleloader.HippyBundleLoader;
import com.tencent.mtt.hippy.bridge.bundleloader.HippyFileBundleLoader;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.mtt.hippy.utils.ContextHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HippyEngine {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private EngineInitParams mParams;
    private List<HippyAPIProvider> mProviders;

    public static class EngineInitParams {
        public Context context;
        public HippyImageLoader imageLoader;
        public boolean debugMode;
        public boolean enableLog;
        public String coreJSAssetsPath;
        public String coreJSFilePath;
        public HippyExceptionHandlerAdapter exceptionHandler;
        public List<HippyAPIProvider> providers;
    }

    public static class ModuleLoadParams {
        public Context context;
        public String componentName;
        public String jsAssetsPath;
        public String jsFilePath;
        public HippyMap jsParams;
    }

    public interface EngineListener {
        void onInitialized(int statusCode, String msg);
    }

    public static HippyEngine create(EngineInitParams params) {
        ContextHolder.initAppContext(params.context.getApplicationContext());
        HippyEngine engine = new HippyEngine();
        engine.mParams = params;
        engine.mProviders = params.providers == null ? new ArrayList<>() : new ArrayList<>(params.providers);
        return engine;
    }

    /**
     * In this stub the core bundle is read on the calling thread and is only checked for being
     * non-empty before the listener is posted; Hippy loads and runs it on its own JS thread.
     */
    public void initEngine(EngineListener listener) {
        int code = 0;
        String msg = "";
        try {
            readBundle(mParams.coreJSFilePath, mParams.coreJSAssetsPath);
        } catch (IOException e) {
            code = -1;
            msg = e.toString();
        }
        final int status = code;
        final String message = msg;
        mMainHandler.post(() -> listener.onInitialized(status, message));
    }

    public HippyRootView loadModule(ModuleLoadParams params) {
        HippyEngineContext engineContext = new HippyEngineContext(this, params.context);
        HippyRootView rootView = new HippyRootView(params.context, params.componentName, engineContext);
        try {
            readBundle(params.jsFilePath, params.jsAssetsPath);
            for (HippyAPIProvider provider : mProviders) {
                for (HippyNativeModuleBase module : provider.getNativeModules(engineContext)) {
                    engineContext.getModuleManager().addNativeModule(module);
                }
                for (HippyViewController controller : provider.getControllers()) {
                    engineContext.addController(controller);
                }
            }
        } catch (Exception e) {
            reportException(e);
        }
        return rootView;
    }

    private String readBundle(String filePath, String assetPath) throws IOException {
        HippyBundleLoader loader = !TextUtils.isEmpty(filePath) ? new HippyFileBundleLoader(filePath)
                : new HippyAssetBundleLoader(mParams.context, assetPath);
        String bundle = loader.getBundle();
        if (TextUtils.isEmpty(bundle)) {
            throw new IOException("empty bundle");
        }
        return bundle;
    }

    HippyImageLoader getImageLoader() {
        return mParams == null ? null : mParams.imageLoader;
    }

    void reportException(Exception e) {
        final HippyExceptionHandlerAdapter handler = mParams == null ? null : mParams.exceptionHandler;
        if (handler != null) {
            mMainHandler.post(() -> handler.handleNativeException(e, true));
        }
    }

    public void destroyModule(HippyRootView rootView) {
        if (rootView != null) {
            rootView.removeAllViews();
        }
    }

    /**
     * Here only the packages are forgotten; Hippy's destroyEngine also tears down its JS bridge.
     */
    public void destroyEngine() {
        mProviders = new ArrayList<>();
    }
}
