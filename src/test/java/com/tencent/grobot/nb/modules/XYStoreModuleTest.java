/*
 * Tests XYStoreModule's message history, which the page saves in batches, optionally under a group
 * name, and reads back in pages older than a given timestamp. Each test opens the chat page first
 * and closes it afterwards. messages builds the batches, and page renders a loaded result as
 * timestamp=value pairs for comparison.
 */
package com.tencent.grobot.nb.modules;

import static com.tencent.grobot.GRobotTestSupport.*;
import static org.junit.Assert.*;

import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.HippyModuleManager;
import com.tencent.mtt.hippy.modules.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XYStoreModuleTest {

    private HippyModuleManager modules;

    @Before
    public void setUp() {
        modules = show(startGame(), PARAMS);
    }

    @After
    public void tearDown() {
        close();
    }

    /**
     * Every message in a batch gets the same timestamp; the store is expected to space them out,
     * so a, b and c saved at 100 come back as 100, 101 and 102.
     */
    private static HippyArray messages(long timestamp, String... values) {
        HippyArray array = new HippyArray();
        for (String value : values) {
            HippyMap map = new HippyMap();
            map.pushLong("timestamp", timestamp);
            map.pushString("value", value);
            array.pushMap(map);
        }
        return array;
    }

    /**
     * Fails at once if the load was rejected, then joins the entries in returned order, for
     * example 102=c 101=b.
     */
    private static String page(Promise promise) {
        assertFalse(promise.isRejected());
        HippyArray array = (HippyArray) promise.getValue();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            sb.append(array.getMap(i).getLong("timestamp")).append('=').append(array.getMap(i).getString("value")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void savedHistoryLoadsInPagesPerGroup() {
        Promise saved = call(modules, "XYStoreModule", "save", messages(100, "a", "b", "c"));
        Promise team = call(modules, "XYStoreModule", "saveWithGroup", messages(100, "x"), "team");
        Promise empty = call(modules, "XYStoreModule", "save", new HippyArray());
        assertTrue(saved.isSettled() && !saved.isRejected());
        assertTrue(team.isSettled() && !team.isRejected());
        assertTrue(empty.isSettled() && !empty.isRejected());

        // loadMsg takes a count and an upper timestamp and returns newest first: limit 2 before
        // 1000 gives c and b, and before 101 gives only a, so the bound is exclusive.
        assertEquals("102=c 101=b", page(call(modules, "XYStoreModule", "loadMsg", 2, 1000L)));
        assertEquals("100=a", page(call(modules, "XYStoreModule", "loadMsg", 2, 101L)));
        assertEquals("100=x", page(call(modules, "XYStoreModule", "loadMsgWithGroup", 10, "team", 1000L)));
    }

    @Test
    public void deleteRemovesOlderMessagesOfEveryGroup() {
        call(modules, "XYStoreModule", "save", messages(100, "a", "b"));
        call(modules, "XYStoreModule", "saveWithGroup", messages(100, "x"), "team");

        // Deleting before 101 drops a at 100 but keeps b at 101, and it also empties the team
        // group, whose load then rejects.
        Promise deleted = call(modules, "XYStoreModule", "delete", 101L);
        assertTrue(deleted.isSettled() && !deleted.isRejected());

        assertEquals("101=b", page(call(modules, "XYStoreModule", "loadMsg", 10, 1000L)));
        Promise team = call(modules, "XYStoreModule", "loadMsgWithGroup", 10, "team", 1000L);
        assertTrue(team.isRejected());
    }

    @Test
    public void loadWithNothingStoredRejectsWithCode1() {
        Promise promise = call(modules, "XYStoreModule", "loadMsg", 10, 1000L);

        assertTrue(promise.isRejected());
        assertEquals("1", ((HippyMap) promise.getValue()).getString("code"));
    }
}
