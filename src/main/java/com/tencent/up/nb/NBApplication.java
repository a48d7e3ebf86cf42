/*
 * Holds SDK-wide state as one lazily created instance: the root and current Context, a background
 * flag and an init flag. init must run first. On its first call it writes the app version into a
 * private preferences file and starts the X5 web environment. On every call it parses the JSON
 * parameter string into ParamManager and DownloadFileManager. self() lets other code fetch the
 * current Context, and falls back to the root one when no current Context was set.
 */
package com.tencent.up.nb;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.up.nb.common.DeviceUtils;
import com.tencent.up.nb.common.TLog;
import com.tencent.up.nb.update.download.storage.DownloadFileManager;

import org.json.JSONObject;

public class NBApplication {

    /**
     * Volatile, together with the locked second null check in getInstance, so another thread never
     * sees a half-built instance.
     */
    private static volatile NBApplication instance = null;

    private Context rootContext;
    private Context currContext;


    private boolean hasBackground = false;
    private boolean hasInit = false;

    /**
     * Public flag that setBackground keeps equal to the opposite of the background flag.
     */
    public boolean hasShowMainView=false;

    private NBApplication() {
        hasBackground = false;
    }

    public static NBApplication getInstance() {
        if (instance == null) {
            synchronized (NBApplication.class) {
                if (instance == null) {
                    instance = new NBApplication();
                }
            }
        }
        return instance;
    }

    /**
     * rootContext is replaced on every call. The preferences write and X5 init run only while
     * hasInit is false, and hasInit is set only after dealParam, so a second call just refreshes
     * the Context and parameters.
     */
    public void init(Context context, String param) {
        rootContext = context;
        if(!hasInit){
            initSharedBugly(context);
            initTBS(context);
        }

        dealParam(param);
        hasInit = true;
    }

    /**
     * Returns null until getInstance has created the instance, and prefers the Context given to
     * setCurrContext over the one from init.
     */
    public static Context self() {
        Context context = null;
        if (NBApplication.instance != null) {
            if (NBApplication.instance.currContext != null) {
                context = NBApplication.instance.currContext;
            } else {
                context = NBApplication.instance.rootContext;
            }
        }
        return context;
    }

    /**
     * Writes through the static instance and mirrors the Context into ParamManager, so both places
     * hold the same Context.
     */
    public void setCurrContext(Context context) {
        NBApplication.instance.currContext = context;
        ParamManager.setContext(context);
    }

    public Context getCurrContext() {
        return NBApplication.instance.currContext;
    }

    public Context getRootContext() {
        return NBApplication.instance.rootContext;
    }

    public boolean isBackground() {
        return hasBackground;
    }

    public void setBackground(boolean isBackground) {
        this.hasBackground = isBackground;
        hasShowMainView=!isBackground;
    }


    public void initSharedBugly(Context context) {
        if (context != null) {
            //保存bugly版本号信息到"BuglySdkInfos"文件中
            Context targetContext = null;
            // An Activity is swapped for its Application, so the preferences are opened through an
            // application-level Context whatever the caller passes.
            if (context instanceof Activity) {
                targetContext = ((Activity) context).getApplication();
            } else {
                targetContext = context;
            }
            SharedPreferences settings = targetContext.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("ab2a76e3c4", DeviceUtils.verName);
            editor.commit();
        }
    }

    public void initTBS(Context context) {
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean b) {

            }

            @Override
            public void onCoreInitFinished() {

            }
        };

        Context targetContext = null;
        if (context instanceof Activity) {
            targetContext = ((Activity) context).getApplication();
        } else {
            targetContext = context;
        }
        // Both callback methods are empty, so the outcome of the X5 initialisation is not observed
        // here.
        QbSdk.initX5Environment(targetContext, cb);
    }

    /**
     * Each key is applied only when it is present and not JSON null. A parse failure is logged and
     * the rest of the keys are skipped.
     */
    public void dealParam(String parameters) {
        try {
            JSONObject jsonObject = new JSONObject(parameters);
            if (!jsonObject.isNull("gameId"))
            {
                String gameId = jsonObject.optString("gameId");
                ParamManager.setGameId(gameId);
                DownloadFileManager.setPatitionId(gameId);
            }
            if (!jsonObject.isNull("openId"))
            {
                String openId = jsonObject.optString("openId");
                ParamManager.setOpenId(openId);
                DownloadFileManager.setPatitionId(openId);
            }
            if (!jsonObject.isNull("appKey"))
            {
                String appKey = jsonObject.optString("appKey");
                ParamManager.setAppKey(appKey);
                DownloadFileManager.setPatitionId(appKey);
            }
            if (!jsonObject.isNull("moduleName"))
            {
                String moduleName = jsonObject.optString("moduleName");
                ParamManager.setModuleName(moduleName);
                DownloadFileManager.setPatitionId(moduleName);
            }

        }catch (Exception e)
        {
            TLog.e("NBApplication", e + "");
        }
        // Runs even when parsing failed, so ParamManager always receives the raw string.
        ParamManager.setAllParam(parameters);
    }


    public boolean isDebug()
    {
        // getInstance ignores its argument and isDebug is static, so this reads the shared static
        // flag.
        return ParamManager.getInstance(getCurrContext()).isDebug();
    }

    public boolean isLocalDebug()
    {
        return ParamManager.getInstance(getCurrContext()).isLocalDebug();
    }

}
