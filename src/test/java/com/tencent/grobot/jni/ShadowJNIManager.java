/*
 * Replaces the native JNIManager callbacks in tests that list this shadow, recording each call as
 * a string with its argument so tests can check what reached the game. The list is static and
 * shared across tests, and startGame clears it.
 */
package com.tencent.grobot.jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Records the calls that reach the game's native callbacks. */
@Implements(JNIManager.class)
public class ShadowJNIManager {
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void urlCallback(String url) {
        calls.add("urlCallback " + url);
    }

    @Implementation
    protected static void onGRobotClose() {
        calls.add("onGRobotClose");
    }

    @Implementation
    protected static void startRecord() {
        calls.add("startRecord");
    }

    @Implementation
    protected static void stopRecord(int cancel) {
        calls.add("stopRecord " + cancel);
    }
}
