/*
 * Gives the Hippy engine four native modules, each built with that engine's context, and no view
 * controllers.
 */
package com.tencent.grobot.nb.engine;

import com.tencent.grobot.nb.modules.XYCommonModule;
import com.tencent.grobot.nb.modules.XYPermissionModule;
import com.tencent.grobot.nb.modules.XYStoreModule;
import com.tencent.grobot.nb.modules.XYVoiceModule;
import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat assistant's JS modules.
 */
public class XYExtendPackages implements HippyAPIProvider {
    @Override
    public List<HippyNativeModuleBase> getNativeModules(HippyEngineContext context) {
        // A new list and new module instances are made on every call, so no module is shared
        // between engines.
        List<HippyNativeModuleBase> modules = new ArrayList<>();
        modules.add(new XYCommonModule(context));
        modules.add(new XYPermissionModule(context));
        modules.add(new XYStoreModule(context));
        modules.add(new XYVoiceModule(context));
        return modules;
    }

    @Override
    public List<HippyViewController> getControllers() {
        // An empty list registers no extra view controllers.
        return new ArrayList<>();
    }
}
