/*
 * Tests XYVoiceModule, which starts and stops speech recording through the game's native callbacks
 * and sends recognised text to the page. ShadowJNIManager stands in for those callbacks.
 * Rejections carry a code: 1 for a start without microphone permission, 2 for the stop that
 * follows that refused start, and 3 for a second start while recording.
 */
package com.tencent.grobot.nb.modules;

import static com.tencent.grobot.GRobotTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.tencent.grobot.GRobot;
import com.tencent.grobot.jni.ShadowJNIManager;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.HippyModuleManager;
import com.tencent.mtt.hippy.modules.Promise;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJNIManager.class)
public class XYVoiceModuleTest {

    @After
    public void tearDown() {
        close();
    }

    /**
     * Asserts the promise was rejected and returns the code string from its value map.
     */
    private static String code(Promise promise) {
        assertTrue(promise.isRejected());
        return ((HippyMap) promise.getValue()).getString("code");
    }

    @Test
    public void startWithoutMicrophonePermissionIsRefused() {
        HippyModuleManager modules = show(startGame(), PARAMS);

        assertEquals("1", code(call(modules, "XYVoiceModule", "start")));
        assertFalse(ShadowJNIManager.calls.contains("startRecord"));
        assertEquals("2", code(call(modules, "XYVoiceModule", "stop", 0)));
    }

    @Test
    public void recordingRunsThroughTheGameAndTheTextReachesThePage() {
        Activity activity = startGame();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        HippyModuleManager modules = show(activity, PARAMS);

        Promise start = call(modules, "XYVoiceModule", "start");
        assertTrue(start.isSettled() && !start.isRejected());
        assertTrue(ShadowJNIManager.calls.contains("startRecord"));
        assertEquals("3", code(call(modules, "XYVoiceModule", "start")));

        // Stands in for the game's speech callback; the text and error code reach the page as the
        // last recorded JS event, with errCode as a string.
        GRobot.OnSpeechToText("hello", 0);
        List<Object[]> js = modules.getJsCalls();
        Object[] event = js.get(js.size() - 1);
        assertEquals("speechRecognized", event[2]);
        assertEquals("hello", ((HippyMap) event[3]).getString("text"));
        assertEquals("0", ((HippyMap) event[3]).getString("errCode"));

        Promise stop = call(modules, "XYVoiceModule", "stop", 1);
        assertTrue(stop.isSettled() && !stop.isRejected());
        // The stop argument is passed unchanged to the game's stopRecord.
        assertTrue(ShadowJNIManager.calls.contains("stopRecord 1"));
    }
}
