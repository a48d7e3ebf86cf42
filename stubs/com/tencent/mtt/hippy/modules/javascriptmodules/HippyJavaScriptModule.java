// Stand-in for the Hippy JS engine's marker of the JS-side modules that native code calls.
package com.tencent.mtt.hippy.modules.javascriptmodules;

public interface HippyJavaScriptModule {
}
