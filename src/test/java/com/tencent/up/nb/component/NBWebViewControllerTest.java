package com.tencent.up.nb.component;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.up.nbsdk.NBShowTestBase;

import org.junit.Test;

public class NBWebViewControllerTest extends NBShowTestBase {

    /**
     * Props as a JS render would pass them, with only pageUrl set.
     */
    private static HippyMap pageUrl(String url) {
        HippyMap props = new HippyMap();
        props.pushString("pageUrl", url);
        return props;
    }

    @Test
    public void pageUrlPropAndLoadPageLoadThePage() throws Exception {
        HippyEngineContext engine = engineContext(show());
        NBWebView web = (NBWebView) engine.createView("NBWebView", pageUrl("127.0.0.1/page"));
        assertEquals("http://127.0.0.1/page", shadowOf(web).getLastLoadedUrl());

        HippyArray args = new HippyArray();
        args.pushObject("http://127.0.0.1/next");
        engine.dispatchUIFunction(web, "loadPage", args);
        assertEquals("http://127.0.0.1/next", shadowOf(web).getLastLoadedUrl());

        NBWebView secure = (NBWebView) engine.createView("NBWebView", pageUrl("https://127.0.0.1/s"));
        assertEquals("https://127.0.0.1/s", shadowOf(secure).getLastLoadedUrl());
    }
}
