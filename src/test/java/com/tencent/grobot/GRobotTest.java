/*
 * Exercises GRobot's entry points the way the game calls them. ShadowJNIManager stands in for the
 * native callbacks so the test can see which ones fire. The tests cover showing the page with game
 * parameters and remembering them, and first initialisation without parameters. They also cover
 * closing the view from the game or from the page, and forwarding page actions to the game.
 */
package com.tencent.grobot;

import static com.tencent.grobot.GRobotTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import com.tencent.grobot.jni.ShadowJNIManager;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.HippyModuleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJNIManager.class)
public class GRobotTest {

    @Test
    public void showNativeView_showsGRobotSdkPageWithTheGameParameters() {
        Activity activity = startGame();
        HippyModuleManager modules = show(activity, PARAMS);

        assertTrue(GRobot.isShowing());
        assertEquals("GRobotSDK", page(activity).getName());
        HippyMap info = (HippyMap) call(modules, "XYCommonModule", "getUserInfo").getValue();
        assertEquals("1001", info.getString("gameId"));
        assertEquals(PARAMS, activity.getSharedPreferences("XIAOYUE_PREF", Context.MODE_PRIVATE)
                .getString("XIAOYUE_PREF_GAME_PARAMETERS", null));

        // Showing again with an empty string is expected to fall back to the parameters saved by
        // the first show, so the earlier openId comes back.
        close();
        modules = show(activity, "");
        info = (HippyMap) call(modules, "XYCommonModule", "getUserInfo").getValue();
        assertEquals("o1", info.getString("openId"));
        close();
    }

    @Test
    public void firstInitWithNoParametersStoresTheVersionForBugly() throws Exception {
        Activity activity = startGame();
        // With the application instance removed this init is the first one; with empty parameters
        // it leaves no game parameter and stores the app version name plus an underscore under the
        // key asserted below.
        withoutApplication(() -> {
            GRobotApplication.getInstance().init(activity, "");

            assertNull(GRobotApplication.getInstance().getGameParam());
            assertEquals(DeviceUtils.getVerName() + "_", activity.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE)
                    .getString("ab2a76e3c4", null));
        });
    }

    @Test
    public void closeNativeViewAndClosePage_removeTheViewAndTellTheGame() {
        Activity activity = startGame();
        assertFalse(GRobot.isShowing());
        show(activity, PARAMS);

        close();
        assertFalse(GRobot.isShowing());
        assertTrue(ShadowJNIManager.calls.contains("onGRobotClose"));

        // A second close while nothing is shown must not notify the game again.
        ShadowJNIManager.calls.clear();
        close();
        assertFalse(ShadowJNIManager.calls.contains("onGRobotClose"));

        // Closing from the page itself, through closeCurrentPage, has the same effect as the game
        // closing it.
        HippyModuleManager modules = show(activity, PARAMS);
        call(modules, "XYCommonModule", "closeCurrentPage");
        assertFalse(GRobot.isShowing());
        assertTrue(ShadowJNIManager.calls.contains("onGRobotClose"));
    }

    @Test
    public void callNativeAction_reachesTheGame() {
        Activity activity = startGame();
        HippyModuleManager modules = show(activity, PARAMS);

        call(modules, "JsCommonModule", "callNativeAction", "xiaoyue://open?page=shop");

        assertTrue(ShadowJNIManager.calls.contains("urlCallback xiaoyue://open?page=shop"));
        close();
    }
}
