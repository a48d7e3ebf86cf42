/*
 * Tests the XYCommonModule methods the chat page calls. getUserInfo builds its reply from the
 * stored game parameters, switching its fields and signature by the kind of parameters given, and
 * getSceneCode returns the scene fields. The module forwards keyboard height changes to the page
 * as events and can hide the soft keyboard. Debug strings switch the Debug flags, while log writes
 * page text to the WebLog tag. Each test closes the view afterwards so the next one starts with
 * none shown.
 */
package com.tencent.grobot.nb.modules;

import static com.tencent.grobot.GRobotTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.tencent.grobot.common.Debug;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.HippyModuleManager;
import com.tencent.mtt.hippy.modules.Promise;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XYCommonModuleTest {

    /**
     * Parameters carrying msdk fields instead of sig and accessToken, which getUserInfo is
     * expected to report as type 6 with a freshly computed signature.
     */
    private static final String ITOP_PARAMS = "{\"gameId\":\"1001\",\"openId\":\"o2\",\"roleId\":\"r1\",\"msdkVer\":5,"
            + "\"msdkGameId\":77,\"channelId\":3,\"token\":\"tk\",\"msdkSigKey\":\"key\"}";

    @After
    public void tearDown() {
        close();
    }

    @Test
    public void userInfoFollowsTheLoginTypeAndSceneCodeIsGiven() throws Exception {
        Activity activity = startGame();
        HippyModuleManager modules = show(activity, PARAMS);

        HippyMap info = (HippyMap) call(modules, "XYCommonModule", "getUserInfo").getValue();
        // Parameters with a loginType and accessToken are reported as type 3, with timeStamp
        // turned into a string and accessToken returned as token.
        assertEquals(3, info.getInt("paramsType"));
        assertEquals("1600000000", info.getString("timestamp"));
        assertEquals("s1", info.getString("sig"));
        assertEquals(2, info.getInt("loginType"));
        assertEquals("t1", info.getString("token"));
        assertEquals("p1", info.getString("partitionId"));
        HippyMap scene = (HippyMap) call(modules, "XYCommonModule", "getSceneCode").getValue();
        assertEquals(7, scene.getInt("code"));
        assertEquals(9, scene.getInt("heroId"));

        // The earlier module manager still answers after this show and is expected to report the
        // new parameters.
        show(activity, ITOP_PARAMS);
        info = (HippyMap) call(modules, "XYCommonModule", "getUserInfo").getValue();
        // The timestamp is made at call time, so it is read back and used to rebuild the signed
        // string.
        long ts = info.getLong("timestamp");
        assertEquals(6, info.getInt("paramsType"));
        assertEquals("77", info.getString("itopGameId"));
        assertEquals(3, info.getInt("channelId"));
        assertEquals("tk", info.getString("token"));
        // The expected sig is the MD5 of the verify path with channel, game id, fixed os and
        // source values and the timestamp, then a JSON body of openid and token, then msdkSigKey;
        // channelId 3 and msdkGameId 77 give channelid=3&gameid=77.
        String signed = "/v2/auth/verify_login?channelid=3&gameid=77&os=4&source=0&ts=" + ts
                + "{\"openid\":\"o2\",\"token\":\"tk\"}key";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8"));
        // BigInteger with signum 1 treats the digest as unsigned and %032x keeps leading zeros,
        // giving the 32 lowercase hex digits the module must match.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), info.getString("sig"));
    }

    @Test
    public void userInfoBeforeTheGameSetsItIsRejected() throws Exception {
        HippyModuleManager modules = show(startGame(), PARAMS);
        withoutApplication(() -> {
            Promise promise = call(modules, "XYCommonModule", "getUserInfo");
            assertTrue(promise.isRejected());
            assertEquals("1", ((HippyMap) promise.getValue()).getString("code"));
        });
    }

    @Test
    public void keyboardChangesReachThePageAndHideSoftkeyboardHidesIt() {
        Activity activity = startGame();
        HippyModuleManager modules = show(activity, PARAMS);
        View decor = activity.getWindow().getDecorView();

        int height = decor.getHeight();
        // Growing the decor by 300 px and dispatching a global layout is expected to raise one
        // NBKeyboardHeightChanged event with height 16. The second dispatch with unchanged size
        // adds none, and restoring the height reports 0, so only changes are sent.
        decor.layout(0, 0, decor.getWidth(), height + 300);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        decor.layout(0, 0, decor.getWidth(), height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();

        List<Object[]> js = modules.getJsCalls();
        assertEquals(2, js.size());
        // Each recorded JS call holds the event name at index 2 and its parameter map at index 3.
        assertEquals("NBKeyboardHeightChanged", js.get(0)[2]);
        assertEquals(16, ((HippyMap) js.get(0)[3]).getInt("height"));
        assertEquals(0, ((HippyMap) js.get(1)[3]).getInt("height"));

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(decor, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        call(modules, "XYCommonModule", "hideSoftkeyboard");
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void debugSwitchesAndLogFromThePage() {
        HippyModuleManager modules = show(startGame(), PARAMS);

        call(modules, "XYCommonModule", "debug", "xydebug:log:enable");
        call(modules, "XYCommonModule", "debug", "xydebug:local:enable");
        // A bare xydebug:nb without enable leaves NB debugging off.
        call(modules, "XYCommonModule", "debug", "xydebug:nb");
        assertTrue(Debug.isLog());
        assertTrue(Debug.isLocalDebug());
        assertFalse(Debug.isNBDebug());
        call(modules, "XYCommonModule", "debug", "xydebug:local:off");
        assertFalse(Debug.isLocalDebug());

        call(modules, "XYCommonModule", "log", "page says hi");
        // Page log text goes to the Android log under the WebLog tag.
        assertEquals("page says hi", ShadowLog.getLogsForTag("WebLog").get(0).msg);
    }
}
