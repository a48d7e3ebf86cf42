/*
 * Holds on/off switches and reporting intervals for a performance-monitoring module, answering
 * feature-name queries from a fixed string table. The constructor hands the new instance to
 * TApmNative.initNativeCCStrategy first and only then logs every field, so any values set during
 * that call show up in the log. Apart from setJavaPssIntervals, the shown code has no setters, so
 * the other fields keep whatever values exist after construction.
 */
package com.tencent.gcloud.apm.cc;

import com.tencent.gcloud.apm.HawkLogger;
import com.tencent.gcloud.apm.TApmNative;

import java.lang.reflect.Field;

public class APMCCStrategy extends CCStrategyTemplate {
    private boolean mEnabledModule;
    private boolean mEnabledLifeCycle;
    private boolean mEnabledBroadcastReceiver;
    private boolean mEnabledLaunchMsg;
    private boolean mEnabledInitFunc;
    private boolean mEnabledLevelFunc;
    private int mPssIntervals;
    private int mJavaPssIntervals;
    private int mBatteryIntervals;
    private int mNetTrafficIntervals;
    private boolean mEnabledDCLSFunc;
    private boolean mEnabledDyeingEventFunc;
    private boolean mEnabledStepEventFunc;
    private boolean mEnabledPostValueXXFunc;
    
    private boolean mEnabledTagFunc;
    private boolean mEnabledPostFrameFunc;
    private boolean mEnabledDebugModeFunc;
    /**
     * The explicit initializer runs before the constructor body, so the native initialization call
     * that follows can still change this flag.
     */
    private boolean mEnabledExternalFlashFunc = false;

    public APMCCStrategy() {
        TApmNative.initNativeCCStrategy(this);
        // Log every declared strategy field and its current value
        Class ccObj = APMCCStrategy.class;
        Field[] fields = ccObj.getDeclaredFields();
        if (fields != null) {
            for (int i = 0, size = fields.length; i < size; i++) {
                Field field = fields[i];
                try {
                    String name = field.getName();
                    // Each field is primitive, so get boxes it and toString never sees null; the
                    // reflective loop also lists this field array itself if the runtime adds
                    // synthetic fields.
                    String value = field.get(this).toString();
                    HawkLogger.d("CC VLAUE: " + name + "  " + value);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        // mJavaPssIntervals is left out of this summary line.
        HawkLogger.i("intervals: " + mPssIntervals + " " + mBatteryIntervals + " " + mNetTrafficIntervals);
    }

    @Override
    public boolean checkModuleEnabled() {
        return mEnabledModule;
    }

    /**
     * Maps a feature name to a flag, for example "MARK_LEVEL_FIN" returns mEnabledLevelFunc. Some
     * names are fixed: "DEF_DCLS" always returns true, and "SET_SERVERINFO" always returns false.
     * A null feature throws NullPointerException from the string switch.
     */
    @Override
    public boolean isFeatureEnabled(String feature)
    {
        switch (feature) {
            case "INIT":
                return mEnabledInitFunc;
            case "DEF_DCLS":
                return true;
            case "CHECK_DECLS_BY_QCC":
            case "CHECK_DECLS_BY_QCC_SYNC":
                return mEnabledDCLSFunc;
            case "MARK_LEVEL_LOAD":
            case "MARK_LEVEL_LOAD_COMPLETED":
            case "MARK_LEVEL_FIN":
                return mEnabledLevelFunc;
            case "SET_SERVERINFO":
                return false;
            case "SET_OPENID":
            case "SET_QUALITY":
            case "POST_NETWORK_LATENCY":
            case "POST_TRACK_STATE":
                return true;
            case "POST_EVENT":
                return mEnabledDyeingEventFunc;
            case "POST_STEP_EVENT":
                return mEnabledStepEventFunc;
            case "POST_VALUE_XX":
                return mEnabledPostValueXXFunc;
            case "TAG_FUNC":
                return mEnabledTagFunc;
            case "SET_VERSION_IDEN":
                return true;
            case "POST_FRAME":
                return mEnabledPostFrameFunc;
            case "DETECH_IN_TIMEOUT":
                return false;
            case "ENABLED_DEBUG_MODE":
                return mEnabledDebugModeFunc;
            case "EXTERNAL_FLASH_SZ":
                return mEnabledExternalFlashFunc;
            case "LIFE_CYCLE":
                return mEnabledLifeCycle;
            case "BOARDCAST_RECEIVER":
                return mEnabledBroadcastReceiver;
            case "LAUNCH_MSG":
                return mEnabledLaunchMsg;
            // Unrecognised names, including differently cased ones, fall through to false.
            default:
                break;
        }

        return false;
    }

    public int getJavaPssIntervals() {
        return mJavaPssIntervals;
    }

    /**
     * This is the only setter, and it changes the value getJavaPssIntervals returns without any
     * range check.
     */
    public void setJavaPssIntervals(int intervals) {
        mJavaPssIntervals = intervals;
    }

    public int getBatteryIntervals() {
        return mBatteryIntervals;
    }

    public int getNetTrafficIntervals() {
        return mNetTrafficIntervals;
    }
}
