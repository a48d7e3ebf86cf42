/*
 * Shows and closes the embedded main view on the main thread, using one shared static activity.
 * showMainView falls back to Unity's current activity when none was set. It then posts one task
 * that sets up the application from the parameter string, configures EnterManager (debug flags,
 * extension packages, URL callback, an init bundle with game and open ids) and opens the view.
 * Last, that task turns off default focus highlighting across the window's view tree.
 * closeMainView acts only while a view tagged "NB_VIEW_TAG" is found in the decor view.
 */
package com.tencent.grobot;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.grobot.common.Debug;
import com.tencent.grobot.common.FuncUtils;
import com.tencent.grobot.common.HandlerUtils;
import com.tencent.grobot.common.TLog;
import com.tencent.grobot.nb.NativeManager;
import com.tencent.grobot.nb.engine.XYExtendPackages;
import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.up.nb.ParamManager;
import com.tencent.up.nbsdk.EnterManager;
import com.tencent.up.nbsdk.IEnterManager;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 对外的属性统一在此类中维护
 */
public class XYEnterManager {


    /**
     * Activity used for init, view lookup and focus changes; set by setActivity or, if still null,
     * filled from UnityPlayer.currentActivity in showMainView.
     */
    private static Activity mActivity;
    private static final String CHAT_VIEW_TAG = "XIAOYUE_CHAT_VIEW_TAG";
    private static final String URL_PREFIX_TEST = "https://testsdk.xyapi.game.qq.com/native/pack/url";
    private static final String URL_PREFIX_OFFICIAL = "https://sdk.xyapi.game.qq.com/native/pack/url";

    private static volatile XYEnterManager sInstance = null;

    /**
     * Callback handed to EnterManager in showNBView; it forwards each URL the view requests to
     * GRobot.urlCallback.
     */
    private static IEnterManager iEnterManager = new IEnterManager() {
        @Override
        public void callNativeAction(String url) {
            GRobot.urlCallback(url);
        }
    };

    /**
     * Lazily creates one instance under the class lock; every other member is static and does not
     * read it.
     */
    public static synchronized XYEnterManager getInstance() {
        if (sInstance == null) {
            sInstance = new XYEnterManager();
        }

        return sInstance;
    }

    public static void showMainView(final String parameters) {
        //兼容setActivity传参为空的问题
        mActivity = mActivity != null ? mActivity : UnityPlayer.currentActivity;
        // The three steps share one Runnable on the main handler, so they run in order on the UI
        // thread and the focus walk starts only after showNBView has returned.
        HandlerUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                initApplication(parameters);
                showNBView(parameters);
                setActivityFocusHighlight();
            }
        });
    }

    public static void closeMainView() {
        HandlerUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // With no tagged view the close steps are skipped, so a second close call after
                // the view is gone does nothing.
                if (isShowMainView()) {
                    EnterManager.closeMainView();
                    GRobot.onGRobotClose();
                    FuncUtils.hideSoftkeyboard();
                    NativeManager.getInstance().releaseKeyBoardListener();
                }
            }
        });

    }

    private static void initApplication(String parameters) {
        // The literal string "null" is treated the same as an empty string, and no init happens
        // for either.
        if (TextUtils.isEmpty(parameters) || "null".equals(parameters)) {
            return;
        }
        GRobotApplication.getInstance().init(mActivity, parameters);
        // Needs a non-null mActivity; voice engine setup is attempted only after the application
        // has been initialised.
        gVoiceInitInvoke(mActivity.getApplicationContext(), mActivity);
    }


    /**
     * 展示主界面
     *
     */
    private static void showNBView(String parameters) {
        try {
            // Each flag is the OR of the game parameter and the stored preference, so either
            // source alone can turn it on.
            ParamManager.setIsDebug(GRobotApplication.getInstance().getGameParam().debugNB||Debug.isNBDebug());
            ParamManager.setIsLocalDebug(GRobotApplication.getInstance().getGameParam().debugLocal||Debug.isLocalDebug());
            ParamManager.setLogEnable(Debug.isLog());
            ArrayList<HippyAPIProvider> extPackages = new ArrayList<>();
            extPackages.add(new XYExtendPackages());
            EnterManager.setExtPackages(extPackages);
            EnterManager.setMuduleName("GRobotSDK");
            EnterManager.setIEnterManager(iEnterManager);
            JSONObject initBundle = new JSONObject();
            initBundle.put("gameId", GRobotApplication.getInstance().getGameParam().gameId);
            initBundle.put("openId", GRobotApplication.getInstance().getGameParam().openid);
            initBundle.put("appKey", "xiaoyue");
            // A debug value of 1 selects the test prefix; any other value, such as 0 or 2, keeps
            // the official one.
            String urlPrefix = URL_PREFIX_OFFICIAL;
            if (GRobotApplication.getInstance().getGameParam().debug == 1) {
                urlPrefix = URL_PREFIX_TEST;
            }
            // A run on this machine points the package-info request elsewhere with this setting.
            urlPrefix = System.getProperty("grobot.nb.url", urlPrefix);
            EnterManager.showMainView(urlPrefix, initBundle.toString(), "2");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在新版本安卓上关闭默认的焦点高亮效果
     *
     */
    private static void setActivityFocusHighlight() {
        ViewGroup decorView = (ViewGroup) mActivity.getWindow().getDecorView();
        setFocusHighlight(decorView);
    }

    /**
     * Depth-first walk that turns off default focus highlighting on every group and leaf view, but
     * only on API 26 (O) and later; on older versions it still walks the tree and changes nothing.
     */
    private static void setFocusHighlight(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewParent = (ViewGroup) view;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                viewParent.setDefaultFocusHighlightEnabled(false);
            }
            for (int i = 0; i < viewParent.getChildCount(); i++) {
                View childView = viewParent.getChildAt(i);
                // Child groups recurse and are switched off at the start of their own call; leaf
                // views are handled here directly.
                if (childView instanceof ViewGroup) {
                    setFocusHighlight(childView);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        childView.setDefaultFocusHighlightEnabled(false);
                    }
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                view.setDefaultFocusHighlightEnabled(false);
            }
        }
    }

    /**
     * A null activity is still stored and forwarded; only the root-view step skips it, and
     * showMainView then falls back to the Unity activity.
     */
    public static void setActivity(Activity activity){
        mActivity = activity;
        setRootViewDefaultFocusHighlight(activity);
        EnterManager.setActivity(activity);
    }

    /**
     * 在 Android O 及以上关闭内容根视图的默认焦点高亮
     * @param activity
     */
    private static void setRootViewDefaultFocusHighlight(Activity activity) {
        if(activity == null) {
            return;
        }
        // Expects the content frame to already hold the activity's layout as its first child.
        ViewGroup decorView = activity.findViewById(android.R.id.content);
        View rootView = decorView.getChildAt(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            rootView.setDefaultFocusHighlightEnabled(false);
        }
    }

    /**
     * 是否展示了主界面
     */
    public static boolean isShowMainView() {
        // Searches the whole decor tree for the "NB_VIEW_TAG" tag; returns false when no activity
        // is known yet.
        boolean isShowChatView = false;
        if (mActivity != null) {
            ViewGroup decorView = (ViewGroup) mActivity.getWindow().getDecorView();
            View chatView = decorView.findViewWithTag("NB_VIEW_TAG");
            if (chatView != null) {
                isShowChatView = true;
            }
        }
        return isShowChatView;
    }

    /**
     * Reflection keeps the voice engine optional: if its class or methods are missing, the
     * exception is caught and only logged.
     */
    public static void gVoiceInitInvoke (Context context, Activity activity) {
        try {
            Class gCloudVoiceEngineClass = Class.forName("com.tencent.gcloud.voice.GCloudVoiceEngine");
            if (gCloudVoiceEngineClass != null) {
                Method getInstanceMethod = gCloudVoiceEngineClass.getDeclaredMethod("getInstance");
                if (getInstanceMethod != null) {
                    // Passing null as the receiver works because getInstance is a static method.
                    Object voiceEngine = getInstanceMethod.invoke(null);
                    Method initMethod = gCloudVoiceEngineClass.getDeclaredMethod("init", Context.class, Activity.class);
                    if (initMethod != null) {
                        initMethod.invoke(voiceEngine, context, activity);
                    }
                }
            }
        } catch (Exception e) {
            TLog.e("grobot_java", "gVoiceInitInvoke 失败");
        }
    }
}
