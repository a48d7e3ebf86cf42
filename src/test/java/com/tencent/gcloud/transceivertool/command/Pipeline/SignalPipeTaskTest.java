/*
 * Drives signal tasks through the transceiver manager and checks the reports they produce. Two log
 * signals switch debug logging and its file on and off. The test confirms this through the log
 * file under the external files directory and through whether an info line reaches Robolectric's
 * log. Any other signal is handed to the game's registered SignalPipeCallback, whose return value
 * becomes signal_result. With no callback, or with an empty name, the task reports an error
 * instead.
 */
package com.tencent.gcloud.transceivertool.command.Pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.gcloud.transceivertool.SignalPipeCallback;
import com.tencent.gcloud.transceivertool.TransceiverTestBase;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.util.LogUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignalPipeTaskTest extends TransceiverTestBase {

    /**
     * Builds one task of type signal whose extra field carries the signal name; an empty name
     * still yields a task, which is how the invalid-parameter case is reached.
     */
    private static String signal(long id, String name) {
        return task("signal", id, ",\"signal\":\"" + name + "\"");
    }

    /**
     * Writes the text through LogUtil and then searches ShadowLog under the same tag, so a true
     * result means LogUtil passed the line on; the test reads that as info logging being switched
     * on.
     */
    private static boolean infoLogged(String text) {
        LogUtil.i("SignalPipeTaskTest", text);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SignalPipeTaskTest")) {
            if (item.msg.equals(text)) return true;
        }
        return false;
    }

    @Test
    public void logSignalsSwitchTheLogModeAndItsFile() throws Exception {
        runTasks("[" + signal(1, "sdk_open_log") + "]");
        assertEquals("0", report("signal").getString("signal_result"));
        File logFile = new File(manager.getExFileDir(), ConfigConsts.DEBUG_LOG_FILE);
        assertTrue(logFile.isFile());
        assertTrue(infoLogged("open"));

        runTasks("[" + signal(2, ConfigConsts.SDK_CLOSE_LOG) + "]");
        assertEquals("0", report("signal").getString("signal_result"));
        // Closing the log mode is expected to delete the debug log file rather than just stop
        // writing to it, and later info lines no longer reach the log.
        assertFalse(logFile.exists());
        assertFalse(infoLogged("closed"));
    }

    @Test
    public void otherSignalsReachTheGameCallbackOnlyWhenRegistered() throws Exception {
        final List<String> received = new ArrayList<>();
        manager.registerSignalPipeCallback(new SignalPipeCallback() {
            @Override
            public int notifySystemInfo(String json) {
                received.add(json);
                return 42;
            }
        });
        runTasks("[" + signal(3, "RELOAD_CONFIG") + "]");
        JSONObject answered = report("signal");
        assertEquals("42", answered.getString("signal_result"));
        assertEquals("RELOAD_CONFIG", answered.getString("signal_name"));
        assertEquals("RELOAD_CONFIG", new JSONObject(received.get(0)).getString("signalpipe"));

        manager.registerSignalPipeCallback(null);
        // Task 4 has no callback left to answer it and task 5 has an empty signal name; the two
        // report calls below are expected to return their reports in that order.
        runTasks("[" + signal(4, "RELOAD_CONFIG") + "," + signal(5, "") + "]");
        JSONObject unanswered = report("signal");
        assertEquals(ErrorCode.ERROR_PROCESS_NO_CMD.getKeyStr(), unanswered.getString("signal_result"));
        assertEquals(ErrorCode.ERROR_PROCESS_NO_CMD.getKeyStr(), unanswered.getString("event_code"));
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKeyStr(), report("signal").getString("event_code"));
        // The callback saw only the first signal, so clearing the registration stops delivery.
        assertEquals(1, received.size());
    }
}
