/*
 * Base for Robolectric tests that show the NB view inside MainActivity. Before each test, setUpNB
 * clears the static singletons of NBLoader, UpdateManager and DownloadManager by reflection,
 * clears the shown flag and the recorded native calls, builds the activity, hands it to
 * EnterManager, and publishes a v1 bundle zip on a fresh UpdateServer. Subclasses call show(),
 * which asks EnterManager for the main view against the server's info URL and polls until the NB
 * view holds a child. engineContext then reads the Hippy context from that child. The JNIManager
 * shadow swaps three static natives for recorders, and tearDownNB stops the server.
 */
package com.tencent.up.nbsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.YiRen.MainActivity;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.HippyRootView;
import com.tencent.up.nb.NBApplication;
import com.tencent.up.nb.NBLoader;
import com.tencent.up.nb.update.UpdateManager;
import com.tencent.up.nb.update.UpdateServer;
import com.tencent.up.nb.update.download.DownloadManager;
import com.tencent.up.nb.view.NBView;
import com.tencent.up.nbsdk.jni.JNIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** MainActivity as the game's activity, the update server replacement, and the game's natives recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NBShowTestBase.ShadowJNIManager.class)
public abstract class NBShowTestBase {
    /**
     * JSON parameters that show() passes to EnterManager.showMainView.
     */
    protected static final String PARAMS = "{\"gameId\":\"g1\",\"openId\":\"o1\",\"appKey\":\"k1\"}";
    protected MainActivity activity;
    protected UpdateServer server;

    @Implements(JNIManager.class)
    public static class ShadowJNIManager {
        /**
         * One string per recorded call, in call order, such as "reportEvent k m". It is static, so
         * it outlives each test until setUpNB clears it.
         */
        public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static void reportClose() {
            calls.add("reportClose");
        }

        @Implementation
        protected static void openActionResult(String action, String url) {
            calls.add("openActionResult " + action + " " + url);
        }

        @Implementation
        protected static void reportEvent(String key, String msg) {
            calls.add("reportEvent " + key + " " + msg);
        }
    }

    @Before
    public void setUpNB() throws Exception {
        // getDeclaredField throws if any of these fields is renamed, which fails setup before any
        // test runs.
        for (Field f : new Field[]{NBLoader.class.getDeclaredField("sInstance"),
                UpdateManager.class.getDeclaredField("mUpdateManager"),
                DownloadManager.class.getDeclaredField("sInstance")}) {
            f.setAccessible(true);
            // Nulling the static singletons means a test never sees the instances that an earlier
            // test left behind.
            f.set(null, null);
        }
        // The application instance is shared across tests, so its flag must be reset by hand.
        NBApplication.getInstance().hasShowMainView = false;
        ShadowJNIManager.calls.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EnterManager.setActivity(activity);
        server = new UpdateServer(0);
        // This step must come after the activity is built, because packageZip writes into the
        // activity's cache directory.
        server.publish(packageZip("v1", "// page v1"), "1");
    }

    @After
    public void tearDownNB() {
        server.stop();
    }

    protected File packageZip(String name, String bundle) throws Exception {
        // Zips with the same name overwrite each other in the cache directory.
        File zip = new File(activity.getCacheDir(), name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Holds a single entry whose content is the bundle text encoded as UTF-8.
            out.putNextEntry(new ZipEntry("index.android.jsbundle"));
            out.write(bundle.getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 1500 rounds. Each round advances the main looper by 100 ms and sleeps 10 ms
        // of real time, which is about 15 s of real time in all. On timeout it returns without an
        // error, so callers must check the outcome themselves.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    protected NBView nbView() {
        // Gives null when no view carries the tag or when the tagged view is not an NBView.
        View v = ((ViewGroup) activity.getWindow().getDecorView()).findViewWithTag(EnterManager.NB_VIEW_TAG);
        return v instanceof NBView ? (NBView) v : null;
    }

    /** Shows the page against the server and waits until the module's root view is in the NB view. */
    protected NBView show() throws InterruptedException {
        EnterManager.showMainView(server.getInfoUrl(), PARAMS, "2");
        // If the view never gets a child before waitFor gives up, show() still returns: either
        // null or a view with no children.
        waitFor(() -> nbView() != null && nbView().getChildCount() > 0);
        return nbView();
    }

    protected HippyEngineContext engineContext(NBView view) {
        // Assumes that child 0 is a HippyRootView; any other view makes this cast throw
        // ClassCastException.
        return ((HippyRootView) view.getChildAt(0)).getEngineContext();
    }
}
