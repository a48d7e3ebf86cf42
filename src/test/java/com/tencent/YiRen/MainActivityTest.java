/*
 * Drives MainActivity under Robolectric and checks each bridge it offers, mostly through the
 * messages it logs under the tag Unity: library loading and lifecycle observers, the splash clip,
 * permission calls, alert dialogs, restart and exit, the launch scheme, controller input and
 * screen-record hooks. Every test builds a resumed activity with start, which keeps the
 * ActivityController in a field so later steps can pause, resume or destroy that same activity.
 * Static fields survive between tests in one Robolectric sandbox, so setUp resets the singleton,
 * the dialog and the connection flag before each test. Log checks read ShadowLog, and a test
 * clears it first when only later messages count.
 */
package com.tencent.YiRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.tencent.pandora.srp.ScreenRecordAssistant;
import com.unity3d.player.UnityPlayer;
import com.xj.gamesir.sdk.InputInterceptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set on every start call, so a test that calls start twice drives only the latest activity
     * through it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Clears the SplashManager singleton by reflection, so GetInstance builds a new manager
        // for this test instead of one that still holds the previous activity's view and player.
        Field splash = SplashManager.class.getDeclaredField("_instance");
        splash.setAccessible(true);
        splash.set(null, null);
        // A dialog left from an earlier test would otherwise be dismissed by the first alert call
        // and break the one-dialog checks.
        MainActivity.alertDialog = null;
        // Makes gameSirConnected start false, which gameSirEventsReachUnity relies on before its
        // first connect.
        InputInterceptor.gamesirBLEConnected = false;
        // Every data source reports a 1000 ms clip with no preparation delay, so the splash can
        // start and finish at known times; the splash test relies on that 1000 ms length.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * setup runs create, start, postCreate, resume and visible, so the returned activity is
     * already resumed and its launch logs are written.
     */
    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Returns only the message texts for one tag, in the order they were logged.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static List<String> unity() {
        return logs("Unity");
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, for work finished on another
     * thread; it returns quietly on timeout, so the assertion after it is what reports a failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void startLoadsLibrariesRegistersObserversAndSetsUp() {
        // System.err is swapped for a buffer so the test can read what loadPluginByReflection
        // prints for a library that cannot be loaded, and the finally block restores it so later
        // tests keep the real stream.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            MainActivity.loadPluginByReflection("nosuchlibA");
            MainActivity.loadPluginByReflection("nosuchlibB");
        } finally {
            System.setErr(err);
        }
        String out = printed.toString();
        // Expects the error class name ahead of the first library name, and the two libraries in
        // call order, so each call prints its failure as it happens and neither call throws.
        assertTrue(out.indexOf("UnsatisfiedLinkError") < out.indexOf("nosuchlibA"));
        assertTrue(out.indexOf("nosuchlibA") < out.indexOf("nosuchlibB"));

        // The log shows the three named observers skipped, in that order, ahead of onCreate, so
        // observers are registered before the lifecycle starts and a skipped one does not stop the
        // launch.
        MainActivity activity = start(null);
        List<String> gcloud = logs("GCloudAppLifecycle");
        assertTrue(gcloud.get(0).startsWith("observer skipped: com.tencent.gcloud.GCloudAppLifecycleListener"));
        assertTrue(gcloud.get(1).startsWith("observer skipped: com.tencent.tdm.gcloud.lifecycle.PluginReportLifecycle"));
        assertTrue(gcloud.get(2).startsWith("observer skipped: com.tencent.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle"));
        assertEquals("onCreate", gcloud.get(3));
        // By the end of launch the splash view is attached, a crash filter line is logged and the
        // window-insets listener is installed.
        assertNotNull(SplashManager.GetInstance()._surfaceView.getParent());
        assertEquals("crash filter: pc 00a3dd84", logs("CrashReport").get(0));
        assertTrue(unity().contains("listenWindowInsets"));
        // A gamepad button is consumed even though connect has not been called.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
    }

    @Test
    public void splashPlaysOverUnityKeepsPositionAndHidesAfterCompletion() {
        MainActivity activity = start(null);
        SplashManager splash = SplashManager.GetInstance();
        // Index 1 places the splash view after one existing child of its parent, so it draws on
        // top of that child.
        assertEquals(1, ((ViewGroup) splash._surfaceView.getParent()).indexOfChild(splash._surfaceView));
        // The height is seven sixteenths of the width, within one pixel, on the default test
        // screen; the pad case below uses nine sixteenths instead.
        assertEquals(splash._surfaceView.getLayoutParams().width * 7 / 16, splash._surfaceView.getLayoutParams().height, 1);
        // Robolectric never creates a surface by itself, so the test fires surfaceCreated; the
        // callbacks are copied first so one that removes itself cannot disturb the loop.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(splash._surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
            c.surfaceCreated(holder);
        }
        // Advancing 400 ms lets the player prepare and start; the clip is still running, so
        // HideSplash returns false.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(splash._mediaPlayer.isPlaying());
        assertFalse(activity.HideSplash());

        // Pausing the activity pauses the clip. The 300 ms idle while paused must not move the
        // position, and resume continues from exactly that point.
        controller.pause();
        int position = splash._mediaPlayer.getCurrentPosition();
        assertFalse(splash._mediaPlayer.isPlaying());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(splash._mediaPlayer.isPlaying());
        assertEquals(position, splash._mediaPlayer.getCurrentPosition());

        // The further 1000 ms passes the end of the 1000 ms clip set in setUp, so completion hides
        // the splash as a success and drops the view.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(activity.HideSplash());
        assertFalse(activity.IsFailed());
        assertNull(splash._surfaceView);
    }

    @Test
    public void splashErrorHidesAndFails() {
        MainActivity activity = start(null);
        // Firing the error listener with what 1 and extra 0 hides the splash like completion does,
        // but IsFailed turns true.
        shadowOf(SplashManager.GetInstance()._mediaPlayer).invokeErrorListener(1, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.HideSplash());
        assertTrue(activity.IsFailed());
        assertNull(SplashManager.GetInstance()._surfaceView);

        // A clip that can't be read clears the view and the player as an error does.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        // A second Init on the same singleton with a new UnityPlayer shows the manager can be
        // pointed at new parents after an earlier splash ended.
        UnityPlayer player = new UnityPlayer(activity);
        SplashManager.GetInstance().Init(player, activity);
        SplashManager.GetInstance().CreateMediaView();
        ShadowLooper.idleMainLooper();
        // The player ends with a single child and the manager holds neither view nor player, so
        // the failed setup removed what it had added.
        assertEquals(1, player.getChildCount());
        assertNull(SplashManager.GetInstance()._surfaceView);
        assertNull(SplashManager.GetInstance()._mediaPlayer);
    }

    @Test
    public void splashPicksPadClipOnScreensNarrowerThan16by9() {
        MainActivity activity = start(null);
        // The splash from launch is stopped and cleared first, so CreateMediaView builds on the
        // new player only.
        SplashManager.GetInstance().StopAndClearView();
        ShadowLooper.idleMainLooper();
        UnityPlayer player = new UnityPlayer(activity);
        // 1024 by 768 is 4:3, narrower than 16:9, so the view is sized at nine sixteenths of its
        // width; a width of 1024 would give 576.
        player.layout(0, 0, 1024, 768);
        SplashManager.GetInstance().Init(player, activity);
        SplashManager.GetInstance().CreateMediaView();
        ViewGroup.LayoutParams lp = SplashManager.GetInstance()._surfaceView.getLayoutParams();
        assertEquals(lp.width * 9 / 16, lp.height, 1);
    }

    /**
     * Appends one word per callback to a static list, so the test can read the order of calls
     * forwarded by GCloudAppLifecycle; the list is static because the observer is created from its
     * class name, not by the test, and is not reset between tests.
     */
    public static class RecordingObserver implements GCloudAppLifecycle.Observer {
        static final List<String> calls = new ArrayList<>();

        public void onCreate(Activity activity, Bundle savedInstanceState) { calls.add("create"); }
        public void onStart() { calls.add("start"); }
        public void onResume() { calls.add("resume"); }
        public void onPause() { calls.add("pause"); }
        public void onStop() { calls.add("stop"); }
        public void onDestroy() { calls.add("destroy"); }
        public void onRestart() { calls.add("restart"); }
        public void onNewIntent(Intent intent) { calls.add("newIntent"); }
        public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode); }
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            calls.add("permissions " + requestCode);
        }
    }

    @Test
    public void lifecycleReachesObserverRegisteredByName() {
        // Registered before start so it is in place for onCreate; calls is cleared after
        // registration because the static list may hold entries from earlier tests.
        GCloudAppLifecycle.Instance.addObserverByName(RecordingObserver.class.getName());
        RecordingObserver.calls.clear();
        MainActivity activity = start(null);
        // restart is followed by start and resume, as in Android, and each step reaches the
        // observer exactly once.
        controller.newIntent(new Intent()).pause().stop().restart().resume();
        // Activity results and permission results are forwarded with their request codes, 7 and
        // 100 here.
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        controller.pause().stop().destroy();
        assertEquals(List.of("create", "start", "resume", "newIntent", "pause", "stop",
                "restart", "start", "resume", "result 7", "permissions 100", "pause", "stop", "destroy"),
                RecordingObserver.calls);
    }

    @Test
    public void windowInsetsChangeNotifiesUnity() {
        MainActivity activity = start(null);
        // Clears the launch logs, including listenWindowInsets, so only the message caused by this
        // dispatch remains.
        ShadowLog.clear();
        // Even empty insets mark the cutout state dirty in Unity, exactly once per dispatch.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(List.of("CutoutTools.OnWindowInsetsDirty()"), unity());
    }

    @Test
    public void permissionsForUnity() {
        MainActivity activity = start(null);
        Application app = RuntimeEnvironment.getApplication();
        // checkPermission and shouldShowPermissionRationale are static and follow the shadow
        // package manager, so each turns true only after the grant or flag is set.
        assertFalse(MainActivity.checkPermission(permission.CAMERA));
        shadowOf(app).grantPermissions(permission.CAMERA);
        assertTrue(MainActivity.checkPermission(permission.CAMERA));
        assertFalse(MainActivity.shouldShowPermissionRationale(permission.RECORD_AUDIO));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission.RECORD_AUDIO, true);
        assertTrue(MainActivity.shouldShowPermissionRationale(permission.RECORD_AUDIO));

        // requestPermission sends request code 1 with the named permission as the first entry.
        MainActivity.requestPermission(permission.RECORD_AUDIO);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        ShadowLog.clear();
        // Of these four results only the first two reach Unity: grant 0 is sent as 1 and grant -1
        // as 0, after a bar. Request code 2 is ignored, and an empty grant array is only logged
        // under MainActivity.
        activity.onRequestPermissionsResult(1, new String[]{permission.RECORD_AUDIO}, new int[]{0});
        activity.onRequestPermissionsResult(1, new String[]{permission.RECORD_AUDIO}, new int[]{-1});
        activity.onRequestPermissionsResult(2, new String[]{permission.RECORD_AUDIO}, new int[]{0});
        activity.onRequestPermissionsResult(1, new String[]{permission.RECORD_AUDIO}, new int[0]);
        assertEquals(List.of("PermissionReceiver.OnReceivePermissionMessage(android.permission.RECORD_AUDIO|1)",
                "PermissionReceiver.OnReceivePermissionMessage(android.permission.RECORD_AUDIO|0)"), unity());
        assertTrue(logs("MainActivity").contains("GrantResults length is 0"));
    }

    @Test
    public void openPermissionOpensAppSettings() {
        start(null);
        // OpenPermission starts the app details screen with the URI package: plus the package
        // name, and sets FLAG_ACTIVITY_NEW_TASK.
        MainActivity.OpenPermission();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.tencent.YiRen", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void alertKeepsOneDialogAndRunsCallbacks() {
        start(null);
        List<String> ran = new ArrayList<>();
        // A second alert while one is showing dismisses the first, so only the newest dialog's
        // callbacks can run; ok1 and cancel1 never appear in ran.
        MainActivity.alert("t", "first", "OK", "Cancel", () -> ran.add("ok1"), () -> ran.add("cancel1"));
        AlertDialog first = MainActivity.alertDialog;
        MainActivity.alert("t", "second", "OK", "Cancel", () -> ran.add("ok2"), () -> ran.add("cancel2"));
        assertFalse(first.isShowing());
        // Clicking a button runs its callback and clears MainActivity.alertDialog once the main
        // looper drains.
        MainActivity.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(MainActivity.alertDialog);

        // A null OK callback does not stop Cancel from running its own; back press on the next
        // dialog runs its cancel callback, which is why back4 is recorded.
        MainActivity.alert("t", "third", "OK", "Cancel", null, () -> ran.add("cancel3"));
        MainActivity.alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        MainActivity.alert("t", "fourth", "OK", "Cancel", null, () -> ran.add("back4"));
        MainActivity.alertDialog.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(MainActivity.alertDialog);
        assertEquals(List.of("ok2", "cancel3", "back4"), ran);

        // With no cancel text and no cancel callback the dialog is not cancelable, so back press
        // leaves it showing.
        MainActivity.alert("t", "fifth", "OK", null, null, null);
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        MainActivity.alertDialog.onBackPressed();
        assertTrue(MainActivity.alertDialog.isShowing());
    }

    @Test
    public void restartSchedulesMainActivityAndExitKillsProcess() {
        MainActivity activity = start(null);
        Context app = RuntimeEnvironment.getApplication();
        // restartGame schedules an RTC alarm whose PendingIntent starts MainActivity, then
        // finishes the current activity.
        MainActivity.restartGame();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        MainActivity next = start(null);
        SecurityManager sm = System.getSecurityManager();
        // A real System.exit would end the test JVM, so a SecurityManager that allows everything
        // but turns exit into an exception captures the status; the old manager is restored in
        // finally.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        String exit = null;
        try {
            MainActivity.exitGame();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            System.setSecurityManager(sm);
        }
        // Finishing and the kill of this pid are recorded although exit threw, so exitGame does
        // both before calling exit with status 0.
        assertTrue(next.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("exit 0", exit);
    }

    @Test
    public void schemeIsLaunchDataOrNull() {
        // getScheme returns the launch intent's data string unchanged, and null after a launch
        // with no intent, so it follows the latest start.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("yiren://open?room=5")));
        assertEquals("yiren://open?room=5", MainActivity.getScheme());
        start(null);
        assertNull(MainActivity.getScheme());
    }

    @Test
    public void gameSirEventsReachUnity() throws Exception {
        MainActivity activity = start(null);
        ShadowLog.clear();
        // A gamepad button is consumed on down and up and reported as keycode 96 with 1 for down
        // and 2 for up; a keyboard key such as Q is not consumed.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q)));
        // A joystick move is consumed and reported as one axis event with X, Y, Z and RZ in that
        // order.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        coords.setAxisValue(MotionEvent.AXIS_Y, -0.25f);
        coords.setAxisValue(MotionEvent.AXIS_Z, 0.75f);
        coords.setAxisValue(MotionEvent.AXIS_RZ, 1f);
        assertTrue(activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props,
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)));

        // With the adapter off, connect reports state 14 asynchronously and leaves the pad
        // unconnected; await waits for that fourth Unity message.
        MainActivity.connect();
        await(() -> unity().size() == 4);
        assertFalse(MainActivity.gameSirConnected());
        // After the adapter is enabled, connect reports 11 and sets the flag; disconnect reports
        // 12 and clears the flag before returning.
        shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        MainActivity.connect();
        await(MainActivity::gameSirConnected);
        MainActivity.disconnect();
        assertFalse(MainActivity.gameSirConnected());
        assertEquals(List.of("UnityPlayerReceiver.OnButtonEvent(96,1)", "UnityPlayerReceiver.OnButtonEvent(96,2)",
                "UnityPlayerReceiver.OnAxisEvent(0.5,-0.25,0.75,1.0)", "UnityPlayerReceiver.OnGameSirStateEvent(14)",
                "UnityPlayerReceiver.OnGameSirStateEvent(11)", "UnityPlayerReceiver.OnGameSirStateEvent(12)"), unity());
    }

    @Test
    public void screenRecordHooksRun() {
        List<String> events = new ArrayList<>();
        // The listener is set before launch so events from creation are captured; each is recorded
        // as id and code.
        ScreenRecordAssistant.setScreenRecordListener((id, code, info) -> events.add(id + "," + code));
        MainActivity activity = start(null);
        // The expected list fixes both which of these calls and teardown steps reach
        // ScreenRecordAssistant and the order they fire in; changing any hook's id or code breaks
        // it.
        activity.onActivityResult(10000, Activity.RESULT_CANCELED, null);
        activity.onWindowFocusChanged(false);
        activity.onWindowFocusChanged(true);
        activity.onRequestPermissionsResult(1, new String[]{permission.RECORD_AUDIO}, new int[]{0});
        controller.pause().stop().destroy();
        assertEquals(List.of("5,1", "5,2", "1,1003", "5,3", "5,4"), events);
    }
}
