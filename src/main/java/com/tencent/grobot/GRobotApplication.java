/*
 * Process-wide singleton that holds the SDK's runtime state: parsed game parameters, the root and
 * current contexts, LoginInfo and UserInfo derived from the parameters, and a keyboard layout
 * listener. init parses the parameters first, storing new ones in shared preferences or reusing
 * the stored copy when none are passed, and builds the derived info from them. On its first call
 * it also writes the BuglySdkInfos preferences, starts the QbSdk environment and initialises
 * voice. Getters return fixed defaults while no parameters are loaded.
 */
package com.tencent.grobot;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import com.tencent.grobot.common.TLog;
import com.tencent.grobot.common.ViewUtils;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.nb.NativeManager;
import com.tencent.grobot.voice.VoiceService;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.up.nb.ParamManager;

public class GRobotApplication {
    private static final String PREFERENCE_NAME = "XIAOYUE_PREF";
    private static final String GAME_PARAMETERS_KEY = "XIAOYUE_PREF_GAME_PARAMETERS";
    private GameParameters gameParam;
    private boolean hasBackground = false;
    private boolean hasInit = false;
    /**
     * Kept as the inverse of hasBackground by setBackground, and public so other code can read or
     * set it directly.
     */
    public boolean hasShowMainView = false;
    private Context rootContext;
    /**
     * Set by GRobotActivity and cleared on back; while non-null it takes priority over rootContext
     * in self().
     */
    private Context currContext;
    private static volatile GRobotApplication instance = null;
    VoiceService voiceService = null;
    private UserInfo userInfo;
    private LoginInfo loginInfo;
    private View keyboardView;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    private GRobotApplication() {
        hasBackground = false;
    }

    public static GRobotApplication getInstance() {
        // Double-checked locking: the volatile field makes the fully built instance visible to
        // other threads once it is published.
        if (instance == null) {
            synchronized (GRobotApplication.class) {
                if (instance == null) {
                    instance = new GRobotApplication();
                }
            }
        }
        return instance;
    }

    /**
     * Parameters are parsed on every call, but the Bugly, TBS and voice setup runs only on the
     * first call. ParamManager and the keyboard listener are set again each time; the keyboard
     * listener replaces the one the previous call added.
     */
    public void init(Context context, String param) {
        rootContext = context;
        // Parsing must come first because initSharedBugly reads gameParam.gameId. With no
        // parameter now and none stored, gameParam stays null and an empty game id is stored.
        parseGameParameters(param);
        // hasInit is set only after the three calls return, so if one of them throws, the next
        // init runs all three again.
        if (!hasInit) {
            initSharedBugly(rootContext);
            initTBS(rootContext);
            initVoice();
        }
        hasInit = true;
        ParamManager.setContext(rootContext);
        // monitorKeyboard casts the context to Activity, so init must be given an Activity
        // context.
        monitorKeyboard(rootContext);
    }

    public static Context self() {
        Context context = null;
        // Returns null until getInstance has created the singleton.
        if (instance != null) {
            if (instance.currContext != null) {
                context = instance.currContext;
            } else {
                context = instance.rootContext;
            }
        }
        return context;
    }

    public void setCurrContext(Context context) {
        instance.currContext = context;
        // The same context, including null, is passed on to ParamManager so both stay in step.
        ParamManager.setContext(context);
    }

    public Context getCurrContext() {
        return instance.currContext;
    }

    public boolean isBackground() {
        return hasBackground;
    }

    public void setBackground(boolean isBackground) {
        hasBackground = isBackground;
        // Keeps hasShowMainView the opposite of the background flag, so setBackground(true) sets
        // it to false.
        hasShowMainView = !isBackground;
    }

    public void initSharedBugly(Context context) {
        if (context != null) {
            Context application;
            // An Activity is swapped for its Application so the preferences are opened from the
            // application context. A null context writes nothing.
            if (context instanceof Activity) {
                application = ((Activity) context).getApplication();
            } else {
                application = context;
            }
            SharedPreferences settings = application.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The value is verName plus the game id, e.g. "3.1.0_1001" for gameId 1001, or
            // "3.1.0_" when no parameters are loaded. commit() writes synchronously.
            editor.putString("ab2a76e3c4", DeviceUtils.getVerName() + "_" + ((gameParam != null) ? gameParam.gameId : ""));
            editor.commit();
        }
    }

    public void initTBS(Context context) {
        // Both callbacks are empty, so the outcome of QbSdk initialisation is not acted on here.
        QbSdk.PreInitCallback preInitCallback = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean isSuccess) {

            }

            @Override
            public void onCoreInitFinished() {

            }
        };
        Context application;
        if (context instanceof Activity) {
            application = ((Activity) context).getApplication();
        } else {
            application = context;
        }
        QbSdk.initX5Environment(application, preInitCallback);
    }

    public void initVoice() {
        // Runs only while voiceService is null. The service receives self(), which is the current
        // context if one is set and otherwise the root context, plus the open id, or "" without
        // parameters.
        if (voiceService == null) {
            voiceService = (VoiceService) GRobotManager.getInstance().getServices(VoiceService.class.getSimpleName());
            voiceService.initVoice(self(), GRobotApplication.getInstance().getOpenId());
        }
    }

    private void parseGameParameters(String param) {
        // Non-empty input is saved for later calls, and empty input reads the saved copy. Without
        // a context getSharedParam returns null, which isEmpty also treats as empty.
        if (TextUtils.isEmpty(param)) {
            param = getSharedParam(rootContext, GAME_PARAMETERS_KEY, "");
        } else {
            setSharedParam(rootContext, GAME_PARAMETERS_KEY, param);
        }
        // When both the input and the saved copy are empty, gameParam, loginInfo and userInfo keep
        // whatever values they held before.
        if (!TextUtils.isEmpty(param)) {
            gameParam = new GameParameters(param);
            initLoginInfo();
            initUserInfo();
            setNBParam();
        }
    }

    private void setNBParam() {
        // 初始化NB相关参数变量
        ParamManager.getInstance(getCurrContext());
        // debugNB is true only when the JSON had openNB equal to 1.
        ParamManager.setIsDebug(gameParam.debugNB);
        ParamManager.setNBProtocolUrl(ParamManager.getNBProtocolUrl());
    }

    public GameParameters getGameParam() {
        return gameParam;
    }

    public String getOpenId() {
        return (gameParam != null) ? gameParam.openid : "";
    }

    public String getTipSuffix() {
        if (gameParam == null) {
            return "";
        } else {
            // Values are joined without URL encoding, e.g. gameId 1001, source xy_sdk and openId
            // abc give "gameId=1001&source=xy_sdk&openId=abc".
            return "gameId=" + gameParam.gameId
                    + "&source=" + gameParam.source
                    + "&openId=" + gameParam.openid;
        }
    }

    //gameParam工具函数
    public boolean hasGameShareVoice() {
        return (gameParam != null) ? (gameParam.shareVoice == 1) : false;
    }

    public int getServerKey() {
        // Returns the raw debug value, which GRobotActivity reads as 1 for test and anything else
        // for official; 0 without parameters.
        return (gameParam == null) ? 0 : gameParam.debug;
    }

    public boolean isDebug() {
        return (gameParam != null) ? gameParam.debugLog == 1 : false;
    }

    public String getInitQuestion() {
        return (gameParam != null) ? gameParam.getQuestion() : "";
    }

    public String getHeaderUrlStr() {
        return (gameParam != null) ? gameParam.headerUrlStr : "";
    }

    private String getSharedParam(Context context, String key, String defValue) {
        String value = defValue;
        // A null context yields null rather than defValue, so callers must handle both.
        if (context == null) {
            value = null;
        } else {
            SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
            if (sp != null) {
                value = sp.getString(key, defValue);
            }
        }
        return value;
    }

    private void setSharedParam(Context context, String key, String value) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
            if (sp != null) {
                // apply() writes asynchronously; without a context nothing is written and no error
                // is raised.
                sp.edit().putString(key, value).apply();
            }
        }
    }

    public boolean getIntroStatus(Context context, String key, boolean defValue) {
        boolean isShow = defValue;
        // Uses the same preference file as the saved game parameters and returns defValue when
        // there is no context.
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
            if (sp != null) {
                isShow = sp.getBoolean(key, defValue);
            }
        }
        return isShow;
    }

    public void setIntroStatus(Context context, String key, boolean value) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
            if (sp != null) {
                sp.edit().putBoolean(key, value).apply();
            }
        }
    }

    private void monitorKeyboard(final Context context) {
        final View decorView = ((Activity)context).getWindow().getDecorView();
        // Only one listener is kept: the one from the previous call is removed from its own decor
        // view before a new one is added, so repeated init calls don't stack listeners.
        if (keyboardView != null) {
            keyboardView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        }
        keyboardView = decorView;
        keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private int statusBarHeight;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //获取当前窗口实际的可见区域
                decorView.getWindowVisibleDisplayFrame(r);
                int height = decorView.getRootView().getHeight();
                // diff is the root view height minus the visible frame height, e.g. a root of 1080
                // and a visible frame of 680 give 400.
                int diff = height - (r.bottom - r.top);
                TLog.e("keyboard", "keyboard height(单位像素) = " + diff);

                // Multiplies diff by 773 and divides by the screen height, so 400 on a 1080 px
                // screen gives about 286.3. The result is only logged.
                float keyboardHeightP = (float) (diff * 773) / ViewUtils.getScreenHeightPixels(context);
                TLog.e("keyboard", "keyboard heightP = " + keyboardHeightP);

                // More than 100 px counts as the keyboard being shown, so 400 gives true and 50
                // gives false. The result is reported on every layout pass, not only when it
                // changes.
                boolean isShowKeyBoard = diff > 100;
                NativeManager.getInstance().onKeyBoardShow(isShowKeyBoard, 16);
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    }

    public String getAccountId(){
        // Joins openid and roleId with an underscore, e.g. "abc_r1"; returns "unkonwn" as written
        // when no parameters are loaded.
        return (gameParam == null) ? "unkonwn" : (gameParam.openid + "_" + gameParam.roleId);
    }

    public int getSceneId(){
        return (gameParam == null) ? 0 : gameParam.sceneCode;
    }

    public int getHeroId(){
        return (gameParam == null) ? 0 : gameParam.heroId;
    }

    public void initLoginInfo(){
        // A new LoginInfo replaces the old one on every call and keeps its field defaults when
        // gameParam is null.
        loginInfo = new LoginInfo();
        if(gameParam !=null) {
            loginInfo.appId = gameParam.appid;
            loginInfo.token = gameParam.accessToken;
            loginInfo.sig = gameParam.sig;
            loginInfo.loginType = gameParam.loginType;
            loginInfo.enc = gameParam.enc;
            // msdkVer 3, the GameParameters default, gives ticket type 3 and copies the timestamp.
            // Any other version gives 6 and copies the four msdk fields instead.
            loginInfo.ticketType = (gameParam.msdkVer !=3)? 6:3;
            loginInfo.openId = gameParam.openid;
            loginInfo.source = gameParam.source;
            if(loginInfo.ticketType == 6){
                loginInfo.msdkGameId = gameParam.msdkGameId;
                loginInfo.msdkChannelId = gameParam.msdkChannelId;
                loginInfo.msdkToken = gameParam.msdkToken;
                loginInfo.msdkSigKey = gameParam.msdkSigKey;
            }else {
                loginInfo.enc = gameParam.enc;
                loginInfo.openId = gameParam.openid;
                loginInfo.timestamp = gameParam.timestamp;
            }
        }
    }

    public void initUserInfo(){
        // A new UserInfo replaces the old one on every call. source, systemId and regionId keep
        // UserInfo's own defaults and are not copied from gameParam.
        userInfo = new UserInfo();
        if(gameParam !=null) {
            // The numeric id is stored as text, so the default 0 becomes "0".
            userInfo.msdkGameId = String.valueOf(gameParam.msdkGameId);
            userInfo.gameId = gameParam.gameId;
            userInfo.partitionId = gameParam.partitionId;
            userInfo.roleId = gameParam.roleId;
            userInfo.platId = gameParam.platId;
            userInfo.areaId = gameParam.areaId;
            userInfo.hreadUrlStr = gameParam.headerUrlStr;
            userInfo.userName = gameParam.userName;
            userInfo.gameCode = gameParam.gameCode;
            userInfo.question = gameParam.question;
            userInfo.ext = gameParam.ext;
            userInfo.scene = gameParam.scene;
        }
    }


    public LoginInfo getLoginInfo(){
        return loginInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Inner non-static class, so each instance is tied to this singleton; initLoginInfo fills it
     * from the game parameters.
     */
    public class LoginInfo{

        public String appId;
        public String sig;
        public int loginType;
        public int enc;
        public int ticketType;
        public String openId;
        public String source;
        public long timestamp;
        public String token;

        public int msdkGameId;
        public int msdkChannelId;
        public String msdkToken;
        public String msdkSigKey;
    }

    /**
     * Inner non-static class that initUserInfo fills from the game parameters.
     */
    public class UserInfo {
        /**
         * 游戏的角色信息
         */
        public String gameId;
        public String source = "xy_sdk";
        public String partitionId;
        public String roleId;
        public int platId;
        public int areaId;
        public String msdkGameId;
        /**
         * 接入游戏信息
         */
        public int systemId = 1;// android=1
        public int regionId = 1;
        public String hreadUrlStr;

        public String userName;
        public String gameCode;
        public String question;
        public String scene;
        public String ext;
    }


}
