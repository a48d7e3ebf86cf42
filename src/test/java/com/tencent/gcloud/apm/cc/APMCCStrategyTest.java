/*
 * Checks that APMCCStrategy reads its switches and intervals from TApmNative.ccValues when it is
 * constructed, and that some features are on or off whatever those values say. ccValues is static,
 * so setUp empties it; each test fills it before building a strategy, and a strategy built earlier
 * keeps what it read then, as the off and on pair in the second test shows.
 */
package com.tencent.gcloud.apm.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.gcloud.apm.TApmNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class APMCCStrategyTest {

    @Before
    public void setUp() {
        TApmNative.ccValues.clear();
    }

    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("HawkLogger").stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void strategyHoldsCloudControlValues() {
        // The keys are the strategy's field names, which is how the constructor looks the values
        // up.
        TApmNative.ccValues.put("mEnabledModule", true);
        TApmNative.ccValues.put("mEnabledLevelFunc", true);
        TApmNative.ccValues.put("mPssIntervals", 10);
        TApmNative.ccValues.put("mJavaPssIntervals", 20);
        TApmNative.ccValues.put("mBatteryIntervals", 60);
        TApmNative.ccValues.put("mNetTrafficIntervals", 30);
        APMCCStrategy s = new APMCCStrategy();
        // MARK_LEVEL_FIN follows mEnabledLevelFunc and SET_OPENID is on, while POST_FRAME and
        // SET_SERVERINFO are off; an unknown name returns false rather than throwing.
        assertTrue(s.checkModuleEnabled());
        assertTrue(s.isFeatureEnabled("MARK_LEVEL_FIN"));
        assertFalse(s.isFeatureEnabled("POST_FRAME"));
        assertTrue(s.isFeatureEnabled("SET_OPENID"));
        assertFalse(s.isFeatureEnabled("SET_SERVERINFO"));
        assertFalse(s.isFeatureEnabled("NO_SUCH_FEATURE"));
        assertEquals(20, s.getJavaPssIntervals());
        assertEquals(60, s.getBatteryIntervals());
        assertEquals(30, s.getNetTrafficIntervals());
        // The setter overrides the value read from ccValues.
        s.setJavaPssIntervals(5);
        assertEquals(5, s.getJavaPssIntervals());
        // The constructor logs what it reads; the intervals line holds PSS, battery and net
        // traffic, 10 60 30, without the Java PSS interval.
        assertTrue(logged("CC VLAUE: mEnabledModule  true"));
        assertTrue(logged("intervals: 10 60 30"));
    }

    @Test
    public void fixedFeaturesIgnoreCloudControl() {
        APMCCStrategy off = new APMCCStrategy();
        assertFalse(off.checkModuleEnabled());
        // Every boolean field name becomes a key set to true, so all switches are on without
        // naming them and a newly added boolean field is covered too.
        for (Field f : APMCCStrategy.class.getDeclaredFields()) {
            if (f.getType() == boolean.class) {
                TApmNative.ccValues.put(f.getName(), true);
            }
        }
        APMCCStrategy on = new APMCCStrategy();
        // These three are on even in a strategy built with no control values.
        for (String name : new String[] {"DEF_DCLS", "POST_TRACK_STATE", "SET_VERSION_IDEN"}) {
            assertTrue(off.isFeatureEnabled(name));
        }
        // These follow control values: off in the strategy built with none, on in the one built
        // after every switch was set.
        for (String name : new String[] {"INIT", "CHECK_DECLS_BY_QCC_SYNC", "POST_EVENT", "POST_STEP_EVENT",
                "POST_VALUE_XX", "TAG_FUNC", "ENABLED_DEBUG_MODE", "EXTERNAL_FLASH_SZ", "LIFE_CYCLE",
                "BOARDCAST_RECEIVER", "LAUNCH_MSG"}) {
            assertFalse(off.isFeatureEnabled(name));
            assertTrue(on.isFeatureEnabled(name));
        }
        // These two stay off even with every switch on.
        assertFalse(on.isFeatureEnabled("SET_SERVERINFO"));
        assertFalse(on.isFeatureEnabled("DETECH_IN_TIMEOUT"));
    }
}
