/*
 * Helpers shared by the chat-page tests. startGame builds the game's activity and hands it to
 * GRobot, and show and close drive GRobot the way the game does, then run the main looper. page
 * finds the root view the chat SDK adds to the activity. Module calls go through call so their
 * promises can settle before they are read, and waitFor covers page loading that does not finish
 * within one looper pass.
 */
package com.tencent.grobot;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.YiRen.MainActivity;
import com.tencent.grobot.jni.ShadowJNIManager;
import com.tencent.mtt.hippy.HippyRootView;
import com.tencent.mtt.hippy.modules.HippyModuleManager;
import com.tencent.mtt.hippy.modules.Promise;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** The game's side of the tests: a Unity activity, its game parameters and the shown page. */
public class GRobotTestSupport {

    /**
     * Full parameter set whose values the tests assert back, for example gameId 1001, openId o1
     * and sceneCode 7.
     */
    public static final String PARAMS = "{\"gameId\":\"1001\",\"openId\":\"o1\",\"roleId\":\"r1\",\"appId\":\"app1\","
            + "\"sig\":\"s1\",\"timeStamp\":1600000000,\"enc\":1,\"loginType\":2,\"accessToken\":\"t1\","
            + "\"partitionId\":\"p1\",\"sceneCode\":7,\"heroId\":9}";

    public static Activity startGame() {
        // Clears the recorded native calls so each test sees only its own.
        ShadowJNIManager.calls.clear();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GRobot.setActivity(activity);
        return activity;
    }

    public interface Check {
        void run() throws Exception;
    }

    /** Runs the check while no GRobotApplication has been made, then puts the game's one back. */
    public static void withoutApplication(Check check) throws Exception {
        Field instance = GRobotApplication.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object app = instance.get(null);
        instance.set(null, null);
        try {
            check.run();
        } finally {
            // Restored in finally so a failing check still leaves the instance in place for later
            // tests.
            instance.set(null, app);
        }
    }

    /**
     * Polls up to 1500 times, each round advancing the main looper by 100 ms of scheduled time and
     * sleeping 10 ms of real time for other threads. That gives at most about 15 s of real time.
     * It returns quietly on timeout, so callers fail on their next step instead.
     */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static HippyRootView page(Activity activity) {
        View nbView = activity.getWindow().getDecorView().findViewWithTag("NB_VIEW_TAG");
        // Only the first child of the tagged container is taken as the page; an empty or missing
        // container gives null.
        if (nbView instanceof ViewGroup && ((ViewGroup) nbView).getChildCount() > 0) {
            return (HippyRootView) ((ViewGroup) nbView).getChildAt(0);
        }
        return null;
    }

    /** Shows the chat view as the game does and returns the module registry of its page. */
    public static HippyModuleManager show(Activity activity, String params) {
        GRobot.showNativeView(params);
        ShadowLooper.idleMainLooper();
        waitFor(() -> page(activity) != null);
        // If the page never appeared, page returns null and this line throws.
        return page(activity).getEngineContext().getModuleManager();
    }

    public static void close() {
        GRobot.closeNativeView();
        ShadowLooper.idleMainLooper();
    }

    public static Promise call(HippyModuleManager modules, String module, String method, Object... args) {
        Promise promise = modules.callNativeMethod(module, method, args);
        // Running posted main-thread work lets the method resolve or reject its promise before the
        // caller reads it.
        ShadowLooper.idleMainLooper();
        return promise;
    }
}
