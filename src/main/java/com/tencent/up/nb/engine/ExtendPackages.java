/*
 * Supplies the Hippy engine with JsCommonModule and NBWebViewController through the
 * HippyAPIProvider hooks. Each call builds new lists holding new instances, so nothing is shared
 * between calls or engines.
 */
package com.tencent.up.nb.engine;

import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.up.nb.component.NBWebViewController;
import com.tencent.up.nb.modules.JsCommonModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The NB core's own JS module and view component.
 */
public class ExtendPackages implements HippyAPIProvider {
    @Override
    public List<HippyNativeModuleBase> getNativeModules(HippyEngineContext context) {
        // The module is bound to the engine context that asked for it.
        List<HippyNativeModuleBase> modules = new ArrayList<>();
        modules.add(new JsCommonModule(context));
        return modules;
    }

    @Override
    public List<HippyViewController> getControllers() {
        List<HippyViewController> controllers = new ArrayList<>();
        controllers.add(new NBWebViewController());
        return controllers;
    }
}
