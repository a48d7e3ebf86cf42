// Stand-in for the Hippy JS engine's global settings; nothing is configured.
package com.tencent.mtt.hippy;

public class HippyGlobalConfigs {
}
