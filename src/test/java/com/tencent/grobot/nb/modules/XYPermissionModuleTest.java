/*
 * Tests XYPermissionModule, which maps a type number to an Android permission: 1 to
 * WRITE_EXTERNAL_STORAGE for the album and 2 to RECORD_AUDIO for the microphone. checkState
 * answers 1 when the permission is granted and 0 when it is not. requestPermission asks the system
 * for just that one permission and resolves once the main looper runs.
 */
package com.tencent.grobot.nb.modules;

import static com.tencent.grobot.GRobotTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.tencent.mtt.hippy.modules.HippyModuleManager;
import com.tencent.mtt.hippy.modules.Promise;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class XYPermissionModuleTest {

    @After
    public void tearDown() {
        close();
    }

    @Test
    public void checkStateTellsAlbumAndMicrophoneApart() {
        Activity activity = startGame();
        HippyModuleManager modules = show(activity, PARAMS);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // Only the microphone is granted here, so type 1 reports 0 and type 2 reports 1; granting
        // storage afterwards flips type 1.
        assertEquals(0, call(modules, "XYPermissionModule", "checkState", 1).getValue());
        assertEquals(1, call(modules, "XYPermissionModule", "checkState", 2).getValue());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(1, call(modules, "XYPermissionModule", "checkState", 1).getValue());
    }

    @Test
    public void requestPermissionAsksTheSystemAndResolvesOnlyOne() {
        Activity activity = startGame();
        HippyModuleManager modules = show(activity, PARAMS);

        Promise album = modules.callNativeMethod("XYPermissionModule", "requestPermission", 1);
        // Called without idling the looper, so the promise is still open; the request and its
        // answer happen on the main looper.
        assertFalse(album.isSettled());
        ShadowLooper.idleMainLooper();
        assertEquals(1, album.getValue());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        assertEquals(1, call(modules, "XYPermissionModule", "requestPermission", 2).getValue());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
