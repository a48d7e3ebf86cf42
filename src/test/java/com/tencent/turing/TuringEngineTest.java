/*
 * Unit tests of TuringSMIImpl statistics handling and of HandlerWorker message delivery. The
 * statistics tests start the engine and then poll turing_smi/stat under the app's files dir, up to
 * 300 times at 10 ms each, because the engine writes there from its own thread. One test merges
 * per-file counts into a request, one checks that only the statistics read are later deleted, and
 * one checks that a count grows by the given amount.
 */
package com.tencent.turing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Message;

import com.tencent.turingsmi.sdk.StartConfig;
import com.tencent.turingsmi.sdk.TuringSMIConfig;
import com.tencent.turingsmi.sdk.TuringSMIImpl;
import com.tencent.turingsmi.sdk.TuringSMIJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TuringEngineTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Default configuration shared by every engine built in this class.
     */
    private final TuringSMIJob job = new TuringSMIJob.Builder().setTuringSMIConfig(new TuringSMIConfig()).build();

    @Test
    public void statisticsFieldKeepsUnreadableFilesRawAndMergesTheRest() {
        Map<File, String> files = new LinkedHashMap<>();
        // Files are given in insertion order; "b" cannot be parsed as key:count pairs.
        files.put(new File("a"), "0:1,3:1");
        files.put(new File("b"), "broken");
        files.put(new File("c"), "0:2");
        TuringRequest request = new TuringRequest();
        assertTrue(new TuringSMIImpl(app, job).buildStatisticsField(request, files));
        // Keys are summed across files: key 0 gives 1+2=3 and key 3 gives 1, so "0:3,3:1". The
        // unreadable content is kept as-is in front, joined with "|".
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
        // Waits until init has written its count file.
        for (int i = 0; i < 300 && (stat.list() == null || stat.list().length == 0); i++) {
            Thread.sleep(10);
        }
        TuringRequest request = new TuringRequest();
        engine.handleDataCallBack(request, StartConfig.build().setUniqueId("u").setScenes(1));
        // Only the init count from the snapshot is sent; "late" is not included.
        assertEquals("0:1", request.statistics);
        for (int i = 0; i < 300 && stat.list().length > 1; i++) {
            Thread.sleep(10);
        }
        // The snapshot's file was deleted, while the file written after it survives.
        assertEquals(Arrays.asList("late"), Arrays.asList(stat.list()));
    }

    @Test
    public void countsAddTheGivenAmount() throws Exception {
        TuringSMIImpl engine = new TuringSMIImpl(app, job);
        engine.initTuringSMI();
        // Adds 2 to counter 3 on top of the 0:1 that init wrote.
        engine.getModuleContext().getStatisticsManager().addCount(3, 2);
        File stat = new File(app.getFilesDir(), "turing_smi/stat");
        String content = "";
        // Polls until counter 3 shows up, reading the first stat file each time.
        for (int i = 0; i < 300 && !content.contains("3:"); i++) {
            Thread.sleep(10);
            File[] files = stat.listFiles();
            content = files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()));
        }
        assertEquals("0:1,3:2", content);
    }

    @Test
    public void workerDeliversTheGivenIdArgumentAndObject() throws Exception {
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        HandlerWorker worker = new HandlerWorker("w") {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what + " " + msg.arg1 + " " + msg.obj);
            }
        };
        // Four send variants. When no argument is given, arg1 reads -1, and sendWhat carries a
        // null object.
        worker.sendWhat(1);
        worker.sendDelayedMessage(2, "b", 0);
        worker.sendMessageDelayedWithArg(3, 5, "c", 0);
        worker.sendFrontMessage(4, "d");
        for (int i = 0; i < 300 && got.size() < 4; i++) {
            Thread.sleep(10);
        }
        worker.quitThread();
        // A front message can jump ahead of the queued ones, so the results are compared after
        // sorting rather than in arrival order.
        List<String> sorted = new ArrayList<>(got);
        Collections.sort(sorted);
        assertEquals(Arrays.asList("1 -1 null", "2 -1 b", "3 5 c", "4 -1 d"), sorted);
    }
}
