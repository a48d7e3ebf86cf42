// Stand-in for the Hippy JS engine's package interface: the native modules and view components a package registers.
package com.tencent.mtt.hippy;

import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

import java.util.List;

public interface HippyAPIProvider {
    List<HippyNativeModuleBase> getNativeModules(HippyEngineContext context);

    List<HippyViewController> getControllers();
}
