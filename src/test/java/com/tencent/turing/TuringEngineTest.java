package com.tencent.turing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.turingsmi.sdk.StartConfig;
import com.tencent.turingsmi.sdk.TuringSMIConfig;
import com.tencent.turingsmi.sdk.TuringSMIImpl;
import com.tencent.turingsmi.sdk.TuringSMIJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TuringEngineTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final TuringSMIJob job = new TuringSMIJob.Builder().setTuringSMIConfig(new TuringSMIConfig()).build();

    @Test
    public void statisticsFieldKeepsUnreadableFilesRawAndMergesTheRest() {
        Map<File, String> files = new LinkedHashMap<>();
        files.put(new File("a"), "0:1,3:1");
        files.put(new File("b"), "broken");
        files.put(new File("c"), "0:2");
        TuringRequest request = new TuringRequest();
        assertTrue(new TuringSMIImpl(app, job).buildStatisticsField(request, files));
        assertEquals("broken|0:3,3:1", request.statistics);
    }

    @Test
    public void storedSampleSendsAndDeletesTheSameStatistics() throws Exception {
        TuringSMIImpl engine = new TuringSMIImpl(app, job) {
            int calls;

            @Override
            public Map<File, String> getStatistics() {
                Map<File, String> taken = super.getStatistics();
                if (calls++ == 0) {
                    // a count written right after the statistics were taken
                    getModuleContext().getStorage().writeFile("late", "3:1".getBytes());
                }
                return taken;
            }
        };
        engine.initTuringSMI();
        File stat = new File(app.getFilesDir(), "turing_smi/stat");
        for (int i = 0; i < 300 && (stat.list() == null || stat.list().length == 0); i++) {
            Thread.sleep(10);
        }
        TuringRequest request = new TuringRequest();
        engine.handleDataCallBack(request, StartConfig.build().setUniqueId("u").setScenes(1));
        assertEquals("0:1", request.statistics);
        for (int i = 0; i < 300 && stat.list().length > 1; i++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("late"), Arrays.asList(stat.list()));
    }
}
