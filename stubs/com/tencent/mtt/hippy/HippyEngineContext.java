// Stand-in for the Hippy JS engine's context of a loaded module: its native modules, view components and image loader.
package com.tencent.mtt.hippy;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.adapter.image.HippyImageLoader;
import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.HippyModuleManager;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

import java.util.HashMap;
import java.util.WeakHashMap;

public class HippyEngineContext {
    private final HippyEngine mEngine;
    private final Context mContext;
    private final HippyModuleManager mModuleManager = new HippyModuleManager(this);
    private final HashMap<String, HippyViewController> mControllers = new HashMap<>();
    private final WeakHashMap<View, HippyViewController> mViews = new WeakHashMap<>();

    HippyEngineContext(HippyEngine engine, Context context) {
        mEngine = engine;
        mContext = context;
    }

    public HippyModuleManager getModuleManager() {
        return mModuleManager;
    }

    public HippyImageLoader getImageLoader() {
        return mEngine.getImageLoader();
    }

    void addController(HippyViewController controller) {
        HippyController annotation = controller.getClass().getAnnotation(HippyController.class);
        if (annotation != null) {
            mControllers.put(annotation.name(), controller);
        }
    }

    /** Builds a view of a registered component with the given props, as a JS render would. */
    public View createView(String componentName, HippyMap props) {
        HippyViewController controller = mControllers.get(componentName);
        try {
            View view = controller.createView(mContext, props);
            mViews.put(view, controller);
            return view;
        } catch (Exception e) {
            handleException(e);
            return null;
        }
    }

    /** Calls a component's UI function on one of its views, as JS would. */
    @SuppressWarnings("unchecked")
    public void dispatchUIFunction(View view, String functionName, HippyArray params) {
        HippyViewController controller = mViews.get(view);
        if (controller != null) {
            controller.dispatchFunction(view, functionName, params);
        }
    }

    public void handleException(Exception e) {
        mEngine.reportException(e);
    }
}
