/*
 * End-to-end tests of TuringSMIService against a local CollectionServer. Before each test the
 * service singleton is cleared, the server address goes into the turing.test.server property, and
 * MainActivity is built to be the monitored activity. Touches go through the activity's decor
 * view. Samples, counters and crash records land in turing_smi/samples/<scene>, stat and crash,
 * and Recorder captures what the SDK reports back. Because collection, storage and upload run off
 * the main thread, waitFor polls files, lists or the window callback while idling the main looper.
 */
package com.tencent.turingsmi.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.YiRen.MainActivity;
import com.tencent.turing.ByteInput;
import com.tencent.turing.CollectionServer;
import com.tencent.turing.TuringRequest;
import com.tencent.turing.TuringUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TuringSMIServiceTest {

    private CollectionServer server;
    private Application app;
    private MainActivity activity;
    private File root;

    /** Records what the SDK hands the game; answers "upload now" from a queue. */
    static class Recorder implements IDataCallBack {
        /**
         * One entry per sample callback, holding the hasData flag. Synchronized because the SDK
         * calls back from its own threads.
         */
        final List<Boolean> data = Collections.synchronizedList(new ArrayList<Boolean>());
        final List<UploadResult> results = Collections.synchronizedList(new ArrayList<UploadResult>());
        volatile boolean uploadNow;
        /**
         * When set, the next callback throws exactly once and then clears the flag, so later
         * callbacks succeed.
         */
        volatile boolean throwOnce;

        @Override
        public boolean onDataCallBack(boolean hasData) {
            data.add(hasData);
            if (throwOnce) {
                throwOnce = false;
                throw new IllegalStateException("callback failed");
            }
            return uploadNow;
        }

        @Override
        public void onUploadResult(UploadResult result) {
            results.add(result);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Clears the static instance so each test's init builds a new service.
        Field instance = TuringSMIService.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new CollectionServer();
        // The address the server returns goes into the turing.test.server system property.
        System.setProperty("turing.test.server", server.start());
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = new File(app.getFilesDir(), "turing_smi");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void init(TuringSMIConfig config) throws TuringSMIException {
        // setTestServer(true) is applied to the caller's config object before the job is built.
        TuringSMIService.init(app, new TuringSMIJob.Builder()
                .setTuringSMIConfig(config.setTestServer(true)).build());
    }

    private StartConfig.Builder startBuilder(int scenes, DataUsageType usage) {
        return StartConfig.build().setUniqueId("u1").setScenes(scenes).setDataUsageType(usage)
                .setMonitorActivity(activity);
    }

    /**
     * Sends a single-pointer event through the decor view, so it passes any window callback the
     * SDK has installed.
     */
    private void touch(int action, long down, long at, float x, float y) {
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    /**
     * Three events share one down time: DOWN at t, MOVE at the midpoint at t+40 and UP at t+80.
     * For example, swipe(100,200,300,240) moves through (200,220), which gives the three touch
     * entries checked later.
     */
    private void swipe(float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, x0, y0);
        touch(MotionEvent.ACTION_MOVE, t, t + 40, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(MotionEvent.ACTION_UP, t, t + 80, x1, y1);
    }

    /**
     * Up to 500 rounds of 10 ms, about 5 s; on timeout the final assertTrue fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A fixed wait of about 300 ms, used when the test expects nothing to happen.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private int count(String dir) {
        String[] names = new File(root, dir).list();
        // A directory that does not exist counts as 0.
        return names == null ? 0 : names.length;
    }

    private static TuringRequest read(File file) {
        TuringRequest request = new TuringRequest();
        request.readFrom(new ByteInput(TuringUtil.readFile(file.getPath())));
        return request;
    }

    @Test
    public void initSetsUpEngine() throws Exception {
        try {
            TuringSMIService.init(null, new TuringSMIJob.Builder().setTuringSMIConfig(new TuringSMIConfig()).build());
            fail();
        } catch (TuringSMIException e) {
            // A null context is refused with code 104, and getSDKInfo stays empty because init did
            // not complete.
            assertEquals(104, e.getCode());
        }
        assertEquals("", TuringSMIService.getSDKInfo());
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The three sensors are added before init so that its log line reports them.
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }

        init(new TuringSMIConfig());

        String info = TuringSMIService.getSDKInfo();
        assertEquals("V_3_FFA815DC68EDD1EE_2020-07-16-05-11_301076_3", info);
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TuringSMI")) {
            logs.add(item.msg);
        }
        assertTrue(logs.toString(), logs.contains("TuringSMI " + info + "-true-false_true_true_true_true"));
        assertTrue(logs.contains("[method: init ] server : 0"));
        // the worker counts the init in a statistics file
        waitFor(() -> count("stat") == 1);
        File stat = new File(root, "stat").listFiles()[0];
        assertEquals("0:1", new String(TuringUtil.readFile(stat.getPath())));
    }

    @Test
    public void startCollectsTouchesAndSensors() throws Exception {
        init(new TuringSMIConfig().setMaxSamplesLimitPerTime(10));
        // A start config without uniqueId and scenes is refused.
        assertFalse(TuringSMIService.start(StartConfig.build().setMonitorActivity(activity), new Recorder()));

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accel);
        Recorder recorder = new Recorder();
        assertTrue(TuringSMIService.start(startBuilder(7, DataUsageType.DATA_USAGE_TYPE_TRAIN), recorder));
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accel, new float[] {0.5f, 9.8f, 0.1f}).build());
        swipe(100, 200, 300, 240);

        // One swipe makes one sample for scene 7, holding uid, the three swipe touches, the
        // accelerometer values and the default single-gesture type.
        waitFor(() -> count("samples/7") == 1);
        assertEquals(Collections.singletonList(true), recorder.data);
        TuringRequest sample = read(new File(root, "samples/7").listFiles()[0]);
        assertEquals("u1", sample.getFeature("uid"));
        assertEquals(3, sample.getFeature("touch").split(";").length);
        assertEquals("1,0.5,9.8,0.1", sample.getFeature("sensor"));
        assertEquals("GESTURETYPE_SINGLE", sample.getFeature("df_key_gesture"));
        // the usage counters (init, start) went into the stored sample
        assertEquals("0:1,3:1", sample.statistics);
    }

    @Test
    public void limitsStopCollecting() throws Exception {
        // Per-run limit 2 and daily limit 3.
        init(new TuringSMIConfig().setMaxSamplesLimitPerTime(2).setMaxSamplesLimitDaily(3));
        Recorder recorder = new Recorder();
        assertTrue(TuringSMIService.start(startBuilder(1, DataUsageType.DATA_USAGE_TYPE_IDENTIFY), recorder));
        swipe(10, 10, 50, 50);
        swipe(10, 10, 60, 60);
        // the per-run limit of 2 restores the activity's own window callback
        waitFor(() -> activity.getWindow().getCallback() == activity);
        swipe(10, 10, 70, 70);
        // The third swipe of the first run comes after the callback was restored, so no third
        // callback arrives.
        settle();
        assertEquals(2, recorder.data.size());

        assertTrue(TuringSMIService.start(startBuilder(1, DataUsageType.DATA_USAGE_TYPE_IDENTIFY), recorder));
        swipe(10, 10, 80, 80);
        // third sample of the day reaches the daily limit
        waitFor(() -> activity.getWindow().getCallback() == activity);
        // The daily limit is already reached, so start still returns true but leaves the window
        // callback unwrapped.
        assertTrue(TuringSMIService.start(startBuilder(1, DataUsageType.DATA_USAGE_TYPE_IDENTIFY), recorder));
        assertSame(activity, activity.getWindow().getCallback());
        assertEquals(3, recorder.data.size());
    }

    @Test
    public void gestureTypesAndCancel() throws Exception {
        init(new TuringSMIConfig().setMaxSamplesLimitPerTime(10));
        Recorder recorder = new Recorder();
        TuringSMIService.start(startBuilder(2, DataUsageType.DATA_USAGE_TYPE_TRAIN)
                .setGestureType(GestureType.GESTURETYPE_MULTI), recorder);
        // A one-finger swipe does not match the multi gesture type and is not stored.
        swipe(10, 10, 90, 90);
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, 10, 10);
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[1].x = 200;
        // POINTER_DOWN for pointer index 1, encoded in the action's index bits; the second pointer
        // sits at x 200.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(t, t + 10, pointerDown, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(t, t + 30, pointerUp, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        touch(MotionEvent.ACTION_UP, t, t + 40, 12, 12);
        // only the two-finger gesture is a multi sample
        waitFor(() -> count("samples/2") == 1);
        TuringRequest sample = read(new File(root, "samples/2").listFiles()[0]);
        assertEquals("2", sample.getFeature("pointers"));
        assertEquals("GESTURETYPE_MULTI", sample.getFeature("df_key_gesture"));

        TuringSMIService.start(startBuilder(3, DataUsageType.DATA_USAGE_TYPE_TRAIN), recorder);
        t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, 10, 10);
        // A cancelled gesture reports hasData false and stores nothing for scene 3.
        touch(MotionEvent.ACTION_CANCEL, t, t + 10, 10, 10);
        waitFor(() -> recorder.data.size() == 2);
        assertEquals(false, recorder.data.get(1));
        assertEquals(0, count("samples/3"));
    }

    @Test
    public void stopEndsCollecting() throws Exception {
        init(new TuringSMIConfig());
        Recorder recorder = new Recorder();
        TuringSMIService.start(startBuilder(4, DataUsageType.DATA_USAGE_TYPE_TRAIN), recorder);
        assertTrue(TuringSMIService.stop(StopConfig.build()));
        // stop restores the activity as its own window callback, so later swipes never reach the
        // SDK.
        assertSame(activity, activity.getWindow().getCallback());
        swipe(10, 10, 90, 90);
        settle();
        assertTrue(recorder.data.isEmpty());
    }

    @Test
    public void uploadNowSendsSampleAndCachesOnFailure() throws Exception {
        init(new TuringSMIConfig().setMaxSamplesLimitPerTime(10));
        Recorder recorder = new Recorder();
        recorder.uploadNow = true;
        recorder.throwOnce = true;
        TuringSMIService.start(startBuilder(5, DataUsageType.DATA_USAGE_TYPE_IDENTIFY_TRAIN), recorder);
        swipe(100, 100, 300, 300);
        // the failing callback is stored as the SDK's own crash record
        waitFor(() -> count("crash") == 1);

        swipe(100, 100, 300, 300);
        waitFor(() -> recorder.results.size() == 1);
        // nothing trained yet for u1: code 1 from the server, with an identify result
        assertEquals(1, recorder.results.get(0).getCode());
        assertNotNull(recorder.results.get(0).getIdentifyResult());
        TuringRequest sent = server.getRequests().get(0);
        assertEquals("u1", sent.getFeature("uid"));
        assertTrue(sent.statistics, sent.statistics.contains("3:1"));
        assertEquals(1, server.getCrashRecords().size());
        assertTrue(server.getCrashRecords().get(0).trace.contains("callback failed"));
        // After a successful upload, the sent crash and stat files are deleted.
        waitFor(() -> count("crash") == 0 && count("stat") == 0);

        swipe(100, 100, 300, 300);
        waitFor(() -> recorder.results.size() == 2);
        // The third upload identifies u1 with code 0.
        assertEquals(0, recorder.results.get(1).getCode());
        assertEquals("u1", recorder.results.get(1).getIdentifyResult().getIdentifyId());

        server.stop();
        swipe(100, 100, 300, 300);
        waitFor(() -> recorder.results.size() == 3);
        // With the server stopped, the upload reports -1 and the sample is then kept in samples/5.
        assertEquals(-1, recorder.results.get(2).getCode());
        // the result reaches the caller before the sample is cached
        waitFor(() -> count("samples/5") == 1);
    }

    @Test
    public void uploadSendsStoredSamplesOfScenes() throws Exception {
        init(new TuringSMIConfig().setMaxSamplesLimitPerTime(10));
        Recorder recorder = new Recorder();
        TuringSMIService.start(startBuilder(6, DataUsageType.DATA_USAGE_TYPE_TRAIN), recorder);
        swipe(10, 10, 90, 90);
        swipe(20, 20, 90, 90);
        waitFor(() -> count("samples/6") == 2);
        // A second scene is started so the upload can be checked for selecting by scene.
        TuringSMIService.start(startBuilder(8, DataUsageType.DATA_USAGE_TYPE_TRAIN), recorder);
        swipe(30, 30, 90, 90);
        waitFor(() -> count("samples/8") == 1);

        assertTrue(TuringSMIService.upload(UploadConfig.build().setScenes(6)));
        waitFor(() -> count("samples/6") == 0);
        // Only the two scene-6 samples are sent; the scene-8 file remains.
        assertEquals(2, server.getRequests().size());
        for (TuringRequest sent : server.getRequests()) {
            assertEquals("6", sent.getFeature("scene"));
            assertNull(sent.getFeature("df_key_gesture"));
        }
        assertEquals(1, count("samples/8"));
    }

    @Test
    public void clearCacheRemovesStoredData() throws Exception {
        init(new TuringSMIConfig());
        TuringSMIService.start(startBuilder(9, DataUsageType.DATA_USAGE_TYPE_TRAIN), new Recorder());
        swipe(10, 10, 90, 90);
        waitFor(() -> count("samples/9") == 1);
        TuringSMIService.clearCache();
        // clearCache deletes both stored samples and statistics.
        waitFor(() -> count("samples/9") == 0 && count("stat") == 0);
    }

    @Test
    public void crashRecordsGoOutWithNextUpload() throws Exception {
        init(new TuringSMIConfig());
        Recorder recorder = new Recorder();
        recorder.throwOnce = true;
        TuringSMIService.start(startBuilder(10, DataUsageType.DATA_USAGE_TYPE_TRAIN), recorder);
        swipe(10, 10, 90, 90);
        waitFor(() -> count("crash") == 1);

        TuringSMIService.upload(UploadConfig.build().setScenes(10));
        waitFor(() -> count("crash") == 0);
        TuringRequest sent = server.getRequests().get(0);
        // A crash record travelling with an upload marks the request's usage feature as
        // "crashVal".
        assertEquals("crashVal", sent.getFeature("usage"));
        // The regex strips the package part, leaving the simple class name.
        assertEquals("IllegalStateException", server.getCrashRecords().get(0).type.replaceAll(".*\\.", ""));
    }
}
