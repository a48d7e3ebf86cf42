package com.tencent.pandora.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ScreenRecordAssistantTest {

    @Test
    public void recordsTheScreenToAFile() throws Exception {
        SrpTestSupport host = new SrpTestSupport();
        host.start();
        assertTrue(ScreenRecordAssistant.startRecorder());
        String path = host.consent();
        assertEquals("1,1002,", host.next());
        assertTrue(ScreenRecordAssistant.isRecording());
        Thread.sleep(2200);
        ScreenRecordAssistant.stopRecorder();
        String done = host.next();
        assertTrue(done, done.startsWith("2,1000,"));
        JSONObject info = new JSONObject(done.substring(7));
        assertEquals(path, info.getString("localVideoPath"));
        assertTrue(new File(path).length() > 0);
    }
}
