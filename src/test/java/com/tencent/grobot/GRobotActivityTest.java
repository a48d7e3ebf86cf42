/*
 * Checks that GRobotActivity hosts the chat page as a full activity. Once the page appears inside
 * it, the activity becomes GRobotApplication's self, and pressing back finishes it and hands self
 * away.
 */
package com.tencent.grobot;

import static com.tencent.grobot.GRobotTestSupport.*;
import static org.junit.Assert.*;

import com.tencent.up.nbsdk.EnterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GRobotActivityTest {

    @Test
    public void hostsTheChatPageAndBackClosesIt() {
        show(startGame(), PARAMS);
        close();

        GRobotActivity activity = Robolectric.buildActivity(GRobotActivity.class).setup().get();
        waitFor(() -> page(activity) != null);
        assertEquals("GRobotSDK", page(activity).getName());
        assertSame(activity, GRobotApplication.self());

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertNotSame(activity, GRobotApplication.self());
        // Closes the main view and drains the looper so no page stays open for the next test.
        EnterManager.closeMainView();
        ShadowLooper.idleMainLooper();
    }
}
