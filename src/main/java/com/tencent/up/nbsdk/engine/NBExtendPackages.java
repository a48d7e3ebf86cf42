/*
 * Implements HippyAPIProvider with no native modules or view controllers; each call builds a new
 * empty list.
 */
package com.tencent.up.nbsdk.engine;

import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK shell's package; it has no modules of its own (the core ones come from ExtendPackages).
 */
public class NBExtendPackages implements HippyAPIProvider {
    @Override
    public List<HippyNativeModuleBase> getNativeModules(HippyEngineContext context) {
        // The context argument is not used.
        return new ArrayList<>();
    }

    @Override
    public List<HippyViewController> getControllers() {
        return new ArrayList<>();
    }
}
