/*
 * Hosts the Unity player as the game's Android activity and forwards each activity lifecycle
 * callback to GCloudAppLifecycle, after onCreate registers three observers by class name. Gamepad
 * key and motion events go through an InputInterceptor first and reach the Unity activity only
 * when the interceptor does not consume them. The public static helpers for dialogs, restart,
 * exit, permission checks and gamepad connection rely on mContext, which onCreate sets, or on
 * UnityPlayer.currentActivity. A static block loads native libraries at class initialization, and
 * SplashManager drives a splash video across onCreate, onResume and onPause.
 */
package com.tencent.YiRen;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import com.tencent.YiRen.gamesir.GameSirEventListener;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.tencent.pandora.srp.ScreenRecordAssistant;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.model.TouchMode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {
    static {
        // Runs once when the class is initialized, before any instance exists, loading each
        // library in the listed order.
        loadPluginByReflection("TDataMaster");
        loadPluginByReflection("TGPALib");
        loadPluginByReflection("gcloud");
        loadPluginByReflection("MSDKCore");
        loadPluginByReflection("MSDKUnityAdapter");
        loadPluginByReflection("HttpDnsPlugin");
        loadPluginByReflection("GVoice");
        loadPluginByReflection("apm");
    }

    private static final String TAG = "MainActivity";

    /**
     * Application context captured in onCreate; checkPermission, restartGame, OpenPermission,
     * connect and disconnect read it, so they depend on onCreate having run first.
     */
    private static Context mContext;

    /**
     * The single dialog that alert keeps; a new alert dismisses it, and each button or cancel
     * handler sets it back to null.
     */
    static AlertDialog alertDialog;

    /**
     * Reflection keeps PluginUtils off the compile path. If the lookup or call throws,
     * System.loadLibrary is tried instead. Exceptions from either attempt, and the
     * UnsatisfiedLinkError of a missing library, are printed, not rethrown.
     */
    public static void loadPluginByReflection(String libName) {
        try {
            Class<?> clz = Class.forName("com.tencent.gcloud.plugin.PluginUtils");
            Method m = clz.getDeclaredMethod("loadLibrary", String.class);
            m.invoke(clz, libName);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                System.loadLibrary(libName);
            } catch (Throwable ee) {
                ee.printStackTrace();
            }
        }
    }

    private void setFullScreen() {
    }

    /**
     * Each time insets are applied to the root view, the Unity object CutoutTools receives
     * OnWindowInsetsDirty with an empty payload.
     */
    private void listenWindowInsets() {
        // setOnApplyWindowInsetsListener and WindowInsets arrived in API 21, so older devices skip
        // the listener entirely.
        if (Build.VERSION.SDK_INT >= 21) {
            Log.d("Unity", "listenWindowInsets");
            getWindow().getDecorView()
                    .findViewById(android.R.id.content)
                    .getRootView()
                    .setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                            UnityPlayer.UnitySendMessage("CutoutTools", "OnWindowInsetsDirty", "");
                            // The insets are passed on unchanged, so this listener only observes
                            // them.
                            return insets;
                        }
                    });
        }
    }

    /**
     * Keeps only the permissions not yet granted, skipping null entries, and asks the system for
     * those alone; a null activity or list returns at once, and nothing is requested when all are
     * granted. Example: [CAMERA granted, RECORD_AUDIO denied, null] requests only RECORD_AUDIO
     * under requestCode.
     */
    private void RequestPermission(Activity activity, List<String> permissions, int requestCode) {
        if (activity == null || permissions == null) {
            return;
        }
        List<String> permissionNeeded = new ArrayList<>();
        for (int i = 0; i < permissions.size(); i++) {
            String permission = permissions.get(i);
            if (permission == null) {
                continue;
            }
            int status = ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission);
            if (status != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(permission);
            }
        }
        if (permissionNeeded.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissionNeeded.toArray(new String[permissionNeeded.size()]), requestCode);
        }
    }

    private final int PermissionRequestCode = 100;

    private void GCloudSDKRequestDynamicPermissions() {
        List<String> permissionsList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setFullScreen();
        super.onCreate(savedInstanceState);

        // Observers are registered before GCloudAppLifecycle.onCreate so they receive that first
        // callback.
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.GCloudAppLifecycleListener");
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.tdm.gcloud.lifecycle.PluginReportLifecycle");
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle");

        GCloudSDKRequestDynamicPermissions();
        GCloudAppLifecycle.Instance.onCreate(this, savedInstanceState);

        // Init must come before ShowSplash, which does nothing while the activity is null;
        // CreateMediaView also returns while the player or activity is missing.
        SplashManager.GetInstance().Init(mUnityPlayer, this);
        SplashManager.GetInstance().ShowSplash();

        // From here on the static helpers can use mContext.
        mContext = getApplicationContext();

        // Registers a filter string with the crash reporter.
        CrashReport.setCrashFilter("pc 00a3dd84");

        //设置游戏手柄调用的上下文,以及屏幕点击处理的上下文。
        InputInterceptor.SetDebug(true);
        // The listener field is initialized at declaration, before this constructor body runs, so
        // the interceptor receives a non-null listener. Its onResume is called here only, not from
        // the activity's onResume.
        inputInterceptor = new InputInterceptor(mContext,gameSirEventListener);
        inputInterceptor.onResume();
        inputInterceptor.SetTouchMode(TouchMode.ABXYMode);

        System.out.println("\u0421\ufffd\ufffdSDK\ufffd\ufffd\u02bc\ufffd\ufffd");
        listenWindowInsets();
        // Screen recording is set up with this activity; onActivityResult, onPostResume,
        // onWindowFocusChanged and onRequestPermissionsResult later forward to it.
        ScreenRecordAssistant.initScreenRecord(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        GCloudAppLifecycle.Instance.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        GCloudAppLifecycle.Instance.onResume();
        SplashManager.GetInstance().OnResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        GCloudAppLifecycle.Instance.onPause();
        // SplashManager saves the video position here and seeks back to it in OnResume.
        SplashManager.GetInstance().OnPause();

    }

    @Override
    public void onStop() {
        super.onStop();

        GCloudAppLifecycle.Instance.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        GCloudAppLifecycle.Instance.onDestroy();

        //销毁游戏手柄事件接收监听
        inputInterceptor.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        GCloudAppLifecycle.Instance.onRestart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        GCloudAppLifecycle.Instance.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);

        ScreenRecordAssistant.onActivityResult(requestCode, resultCode, data);
        LogUtil.e(TAG, " <<< onActivityResult");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Recording is triggered as active after each resume; onWindowFocusChanged then passes the
        // real focus state.
        ScreenRecordAssistant.onRecorderTrigger(true);
        LogUtil.e(TAG, " <<< onPostResume");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LogUtil.e(TAG, "<<< onWindowFocusChanged hasFocus : " + hasFocus);
        ScreenRecordAssistant.onRecorderTrigger(hasFocus);
    }

    private GameSirEventListener gameSirEventListener = new GameSirEventListener();
    /**
     * Assigned in onCreate and read by both dispatch overrides and by onDestroy.
     */
    private InputInterceptor inputInterceptor;

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        LogUtil.e("dispatchKeyEvent", "dispatchKeyEvent");
        // The interceptor sees every key event first; when it returns true the event counts as
        // handled and the Unity activity never sees it.
        if (inputInterceptor.dispatchKeyEvent(keyEvent)) {
            return true;
        }
        LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent call super.dispatchKeyEvent");
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        LogUtil.e("dispatchGenericMotionEvent", "dispatchGenericMotionEvent");
        // Generic motion events follow the same rule as key events.
        if (inputInterceptor.dispatchGenericMotionEvent(ev)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // GCloud receives every permission result; the rest of the method handles only requestCode
        // 1, the code requestPermission uses.
        GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != 1)
            return;
        Log.i("MainActivity", "onRequestPermissionsResult");
        if (permissions.length == 0) {
            Log.e("MainActivity", "Permission length is 0");
            return;
        }

        if (grantResults.length == 0) {
            Log.e("MainActivity", "GrantResults length is 0");
            return;
        }

        String permission = permissions[0];
        // Only the first permission and first result reach Unity, as "name|1" when granted and
        // "name|0" otherwise, e.g. "android.permission.CAMERA|1".
        UnityPlayer.UnitySendMessage("PermissionReceiver", "OnReceivePermissionMessage", permission + "|" + String.valueOf(grantResults[0] == PackageManager.PERMISSION_GRANTED ? 1 : 0));
        // ScreenRecordAssistant is reached only for requestCode 1 with non-empty arrays, since the
        // earlier returns skip it.
        ScreenRecordAssistant.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public boolean HideSplash() {
        // True once the splash video has failed or finished.
        return SplashManager.GetInstance().HideSplash();
    }

    public boolean IsFailed() {
        return SplashManager.GetInstance().IsFailed();
    }

    /**
     * Shows a dialog on Unity's current activity, replacing any shown by an earlier call; a null
     * okText or cancelText leaves that button out.
     */
    public static void alert(String title, String content, String okText, String cancelText, Runnable okClick, Runnable cancelClick) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        builder.setTitle(title).setMessage(content);
        if (okText != null) {
            builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the field on click means a later alert will not dismiss a dialog
                    // that is already closing.
                    alertDialog = null;
                    if (okClick != null) {
                        okClick.run();
                    }
                }
            });
        }
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    alertDialog = null;
                    if (cancelClick != null) {
                        cancelClick.run();
                    }
                }
            });
        }

        alertDialog = builder.create();
        // With a cancel button, outside touches never close the dialog, while a back press cancels
        // it and runs cancelClick like the negative button; without one, the dialog cannot be
        // cancelled and closes only through OK.
        if (cancelText != null) {
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    alertDialog = null;
                    if (cancelClick != null) {
                        cancelClick.run();
                    }
                }
            });
        } else {
            alertDialog.setCancelable(false);
        }
        alertDialog.show();
    }

    /**
     * Schedules a fresh MainActivity start about one second ahead through AlarmManager, then
     * finishes the current activity. The system holds the pending intent, so it can fire after
     * this activity is gone.
     */
    public static void restartGame() {
        // 重启游戏
        Context context = mContext;
        Intent mStartActivity = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the start comes from the application context, not an
        // activity.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, mStartActivity, 0);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake a sleeping device.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        UnityPlayer.currentActivity.finish();
    }

    public static void OpenPermission() {
        PermissionSettingPage.start(mContext, true);
    }

    public static void exitGame() {
        UnityPlayer.currentActivity.finish();
        // The process is killed after finish is requested; System.exit follows as a second way to
        // end it.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public static String getScheme() {
        // getIntent returns the intent the activity was started with, since onNewIntent here does
        // not replace it; the result is null when there is no intent or no data.
        Intent intent = UnityPlayer.currentActivity.getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                return data.toString();
            }
        }
        return null;
    }

    public static boolean shouldShowPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permission);
    }

    /**
     * Uses the application context, so onCreate must have run.
     */
    public static boolean checkPermission(String permission) {
        int hasPermission = ContextCompat.checkSelfPermission(mContext, permission);

        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public static void requestPermission(String permission) {
        // Request code 1 is the only code onRequestPermissionsResult forwards to Unity.
        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{permission}, 1);
    }

    public static boolean gameSirConnected() {
        // Reads the SDK's static BLE connection flag.
        return InputInterceptor.gamesirBLEConnected;
    }

    public static void connect() {
        // Auto-connect runs on a new thread and only while disconnected; each call made before a
        // connection is up starts another thread.
        if (!gameSirConnected()) {
            Log.i(TAG, "GameSir connect...");
            new Thread(new Runnable() {
                public void run() {
                    BluetoothInstance.getInstance().autoConnectToBLE(mContext);
                }
            }).start();
        }
    }

    public static void disconnect() {
        // Unlike connect, this runs on the caller's thread, and it does nothing when no gamepad is
        // connected.
        if (gameSirConnected()) {
            Log.i(TAG, "GameSir disconnect...");
            BluetoothInstance.getInstance().disConnectBLE(mContext);
        }
    }
}
