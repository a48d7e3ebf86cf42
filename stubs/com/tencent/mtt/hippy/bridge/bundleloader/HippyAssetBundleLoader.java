// Stand-in for the Hippy JS engine's loader of a JS bundle in the APK assets.
package com.tencent.mtt.hippy.bridge.bundleloader;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HippyAssetBundleLoader implements HippyBundleLoader {
    private final Context mContext;
    private final String mAssetPath;

    public HippyAssetBundleLoader(Context context, String assetPath) {
        mContext = context;
        mAssetPath = assetPath;
    }

    @Override
    public String getBundle() throws IOException {
        try (InputStream in = mContext.getAssets().open(mAssetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
