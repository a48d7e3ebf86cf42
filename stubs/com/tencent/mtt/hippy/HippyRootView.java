// Stand-in for the Hippy JS engine's root view of a loaded JS module (the JS UI is not rendered here).
package com.tencent.mtt.hippy;

import android.content.Context;
import android.widget.FrameLayout;

public class HippyRootView extends FrameLayout {
    private final String mName;
    private final HippyEngineContext mEngineContext;

    public HippyRootView(Context context, String name, HippyEngineContext engineContext) {
        super(context);
        mName = name;
        mEngineContext = engineContext;
    }

    public String getName() {
        return mName;
    }

    public HippyEngineContext getEngineContext() {
        return mEngineContext;
    }
}
