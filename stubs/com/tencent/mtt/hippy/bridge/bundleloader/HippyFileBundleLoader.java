// Stand-in for the Hippy JS engine's loader of a JS bundle file.
package com.tencent.mtt.hippy.bridge.bundleloader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class HippyFileBundleLoader implements HippyBundleLoader {
    private final String mPath;

    public HippyFileBundleLoader(String path) {
        mPath = path;
    }

    @Override
    public String getBundle() throws IOException {
        return new String(Files.readAllBytes(new File(mPath).toPath()), StandardCharsets.UTF_8);
    }
}
