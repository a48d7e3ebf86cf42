/*
 * Calls JsCommonModule's native methods through the Hippy module manager, the way page script
 * would. getParameters returns the PARAMS the base class passes to show, and getNativeVersion
 * returns "1.0.0". log writes the message under the NB_Weblog tag. reportLog forwards the
 * certificate and event to the JNI shadow's recorded calls. callNativeAction hands its string to
 * the callback registered with EnterManager.
 */
package com.tencent.up.nb.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.HippyModuleManager;
import com.tencent.up.nbsdk.EnterManager;
import com.tencent.up.nbsdk.NBShowTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class JsCommonModuleTest extends NBShowTestBase {

    @Test
    public void jsCallsReachParamsVersionLogGameAndCaller() throws Exception {
        HippyModuleManager modules = engineContext(show()).getModuleManager();
        List<String> actions = new ArrayList<>();
        // Registers the list's add method as the enter-manager callback, so each native action is
        // appended to actions.
        EnterManager.setIEnterManager(actions::add);

        HippyMap params = (HippyMap) modules.callNativeMethod("JsCommonModule", "getParameters").getValue();
        assertEquals(PARAMS, params.getString("parameters"));
        assertEquals("1.0.0", modules.callNativeMethod("JsCommonModule", "getNativeVersion").getValue());

        HippyMap msg = new HippyMap();
        msg.pushString("msg", "page ready");
        modules.callNativeMethod("JsCommonModule", "log", msg);
        assertTrue(ShadowLog.getLogsForTag("NB_Weblog").stream().anyMatch(l -> l.msg.equals("page ready")));

        HippyMap report = new HippyMap();
        report.pushString("certificate", "cert");
        report.pushString("event", "open");
        modules.callNativeMethod("JsCommonModule", "reportLog", report);
        // The JNI shadow records each call as a name followed by its arguments.
        assertEquals("[reportEvent cert open]", ShadowJNIManager.calls.toString());

        modules.callNativeMethod("JsCommonModule", "callNativeAction", "game://close");
        assertEquals("[game://close]", actions.toString());
    }
}
