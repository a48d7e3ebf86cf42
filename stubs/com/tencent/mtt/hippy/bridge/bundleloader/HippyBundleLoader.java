// Stand-in for the Hippy JS engine's bundle loader: reads a JS bundle's text.
package com.tencent.mtt.hippy.bridge.bundleloader;

import java.io.IOException;

public interface HippyBundleLoader {
    String getBundle() throws IOException;
}
