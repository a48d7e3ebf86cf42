/*
 * Keeps three debug switches as booleans in the SDK's shared preferences, read back with false as
 * the default. debug turns a command string into one setter call, and showNBView reads the stored
 * values when the main view opens.
 */
package com.tencent.grobot.common;

import android.content.SharedPreferences;

import com.tencent.grobot.GRobotApplication;
import com.tencent.up.nb.common.FuncUtils;

public class Debug {

    public static final String DEBUG_NB_KEY = "DEBUG_NB_KEY";
    public static final String DEBUG_LOCAL_KEY = "DEBUG_LOCAL_KEY";
    public static final String DEBUG_LOG_KEY = "DEBUG_LOG_KEY";

    /**
     * Needs exactly three colon-separated parts starting with "xydebug"; "enable" turns the switch
     * on and any other third part turns it off. For example, "xydebug:log:disable" gives
     * setLog(false), while "xydebug:log" is ignored.
     */
    public static void debug(String s) {
        String[] strings = s.split(":");
        if (strings.length == 3) {
            if (strings[0].equals("xydebug")) {
                if (strings[1].equals("nb")) {
                    setNBDebug(strings[2].equals("enable"));
                } else if (strings[1].equals("local")) {
                    setLocalDebug(strings[2].equals("enable"));
                } else if (strings[1].equals("log")) {
                    setLog(strings[2].equals("enable"));
                }

            }
        }
    }

    public static void setNBDebug(boolean enable) {
        SharedPreferences sp = FuncUtils.getSharedPreferences(GRobotApplication.self());
        SharedPreferences.Editor editor = sp.edit();
        // commit writes to disk synchronously on the calling thread before returning.
        editor.putBoolean(DEBUG_NB_KEY, enable).commit();
    }

    public static void setLocalDebug(boolean enable) {
        SharedPreferences sp = FuncUtils.getSharedPreferences(GRobotApplication.self());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(DEBUG_LOCAL_KEY, enable).commit();
    }

    public static void setLog(boolean enable) {
        SharedPreferences sp = FuncUtils.getSharedPreferences(GRobotApplication.self());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(DEBUG_LOG_KEY, enable).commit();
    }

    /**
     * Returns false until the key has been written once.
     */
    public static boolean isNBDebug() {
        return FuncUtils.getSharedPreferences(GRobotApplication.self()).getBoolean(DEBUG_NB_KEY, false);
    }

    public static boolean isLocalDebug() {
        return FuncUtils.getSharedPreferences(GRobotApplication.self()).getBoolean(DEBUG_LOCAL_KEY, false);
    }

    public static boolean isLog() {
        return FuncUtils.getSharedPreferences(GRobotApplication.self()).getBoolean(DEBUG_LOG_KEY, false);
    }
}
