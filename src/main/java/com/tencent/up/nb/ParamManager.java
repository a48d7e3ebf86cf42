/*
 * Keeps SDK parameters in static fields that any code can read or write: debug flags, a global
 * Context, module name, URLs, IDs and the raw parameter string. NBApplication.dealParam and
 * setCurrContext fill most of them. The object returned by getInstance has no fields of its own,
 * so every access reaches the same static values.
 */
package com.tencent.up.nb;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.up.nb.common.Debug;
import com.tencent.up.nb.common.FuncUtils;

/**
 * 参数管理类
 * 负责管理参数的设置和获取操作
 */

public class ParamManager {
    private static boolean isDebug=false; //非线上环境

    /**
     * Starts empty so that setNBProtocolUrl can derive a module name when none has been given.
     */
    private static String moduleName ="";
    private static boolean isLocalDebug=false; //本地debug包
    private static String NBUrl;
    private static String h5Url;
    private static String openId;
    private static String gameId;
    private static String allParam;
    private static String appKey;
    private static Context sContext;

    private static volatile ParamManager sInstance=null;

    /**
     * The argument is not used. The object is created once, under the class lock.
     */
    public static synchronized ParamManager getInstance(Context context){
        if(sInstance==null)
        {
            sInstance=new ParamManager();
        }
        return sInstance;
    }
    /**
     * 是否是debug版本
     * @param isDebug true为Debug版本，false为Release版本
     */
    public static void setIsDebug(boolean isDebug)
    {
        ParamManager.isDebug=isDebug;
    }
    public static boolean isDebug()
    {
        return isDebug;
    }
    /**
     * 是否是LocalDebug版本
     * @param isLocalDebug true为Debug版本，false为Release版本
     */
    public static void setIsLocalDebug(boolean isLocalDebug)
    {
        ParamManager.isLocalDebug=isLocalDebug;
    }
    public static boolean isLocalDebug()
    {
        return isLocalDebug;
    }
    /**
     * Passes the switch straight to Debug.
     */
    public static void setLogEnable(boolean enable){Debug.setLogEnable(enable);};
    /**
     * 设置全局context
     * @param context
     */
    public static void setContext(Context context)
    {
        // Also set by NBApplication.setCurrContext, so the last caller of either method wins.
        sContext=context;
    }
    public static Context getContext()
    {
        return sContext;
    }
    /**
     * 通信协议地址
     * @param NBUrl
     */
    public static void setNBProtocolUrl(String NBUrl)
    {
        // The module name is derived only when none is set. If moduleName is "", it becomes the
        // MD5 of NBUrl. If it is "mod", it stays "mod". A setModuleName call after this one still
        // overrides the derived value.
        ParamManager.NBUrl=NBUrl;
        if (TextUtils.isEmpty(moduleName))
        {
            moduleName = FuncUtils.getStringMD5(NBUrl);
        }

    }
    public static String getNBProtocolUrl()
    {
        return NBUrl;
    }
    /**
     * Game ID号
     */
    public static String getGameId()
    {
        return gameId;
    }

    public static String getOpenId() {
        return openId;
    }

    public static void setOpenId(String openId) {
        ParamManager.openId = openId;
    }

    public static void setGameId(String gameId) {
        ParamManager.gameId = gameId;
    }


    public static String getAllParam() {
        return allParam;
    }
    public static void setAllParam(String allParam) {
        ParamManager.allParam = allParam;
    }


    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String appKey) {
        ParamManager.appKey = appKey;
    }

    public static String getModuleName() {
        return moduleName;
    }

    public static void setModuleName(String moduleName) {
        ParamManager.moduleName = moduleName;
    }


    public static String getH5Url() {
        return h5Url;
    }

    public static void setH5Url(String h5Url) {
        ParamManager.h5Url = h5Url;
    }
}
