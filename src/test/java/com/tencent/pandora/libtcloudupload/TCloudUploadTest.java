/*
 * Runs TCloudUpload against a local UploadServer and reads what it reports through a shadow that
 * turns each native upload event into a "type,id,value1,value2" string in a queue. startServer
 * publishes the server URL in a system property before initialising the uploader, and stopServer
 * clears it again. finish and nextFinish pull from the queue and treat strings that start with
 * 900101 as completions. The two gates let a test hold upload threads at a progress event, so it
 * can order stops and new uploads around them.
 */
package com.tencent.pandora.libtcloudupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.pandora.libtcloudupload.server.UploadServer;
import com.tencent.pandora.libtcloudupload.videoupload.TXUGCPublish;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TCloudUploadTest.ShadowTCloudUpload.class)
public class TCloudUploadTest {

    @Implements(TCloudUpload.class)
    public static class ShadowTCloudUpload {
        /**
         * Upload threads write to it and the test thread reads it, so it has to be a blocking,
         * thread-safe queue.
         */
        static final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * While set, the first upload to report progress waits at the first gate, each later one
         * at the other gate, before sending its next chunk.
         */
        static volatile CountDownLatch firstGate;
        static volatile CountDownLatch otherGate;
        /**
         * Set by the first thread that reports progress while firstGate is set; the gate is then
         * chosen by comparing threads by identity.
         */
        static volatile Thread first;
        /**
         * Released once for each held event before that event blocks, so the test can wait until
         * an upload has reached its gate.
         */
        static final Semaphore waiting = new Semaphore(0);

        @Implementation
        public static void nativePostUploadEvent(int type, int id, int value1, String value2)
                throws InterruptedException {
            // Only progress events are held; completions and other events go straight to the
            // queue.
            if (firstGate != null && type == TCloudUpload.UPLOAD_PROGRESS_EVENT) {
                if (first == null) {
                    first = Thread.currentThread();
                }
                waiting.release();
                (first == Thread.currentThread() ? firstGate : otherGate).await();
            }
            // The event is queued only after its gate opens, so a held upload's progress appears
            // after events from threads that went on.
            events.add(type + "," + id + "," + value1 + "," + value2);
        }
    }

    private UploadServer server;
    private File dir;

    @Before
    public void startServer() throws Exception {
        dir = Files.createTempDirectory("uploads").toFile();
        // The server accepts the signature "sig"; a different one is refused with 403, as the
        // second test shows.
        server = new UploadServer(0, dir, "sig");
        System.setProperty(TXUGCPublish.SERVER_URL_PROPERTY, server.getUrl());
        TCloudUpload.InitGlobalUpload(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(TXUGCPublish.SERVER_URL_PROPERTY);
    }

    private File file(String name, int size) throws Exception {
        // Files go next to the upload directory, not into it, and the nanoTime suffix keeps
        // repeated names apart.
        File f = new File(dir.getParentFile(), name + System.nanoTime());
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            // A varying pattern: i = 37 gives 259, stored as 3, so swapped or lost chunks change
            // the bytes the tests compare.
            b[i] = (byte) (i * 7);
        }
        Files.write(f.toPath(), b);
        return f;
    }

    /** The completion of the session, after checking its progress ends at 100. */
    private String finish(int id) throws Exception {
        String last = null;
        while (true) {
            // poll gives null after 10 seconds without an event, and the next line then fails with
            // an exception.
            String e = ShadowTCloudUpload.events.poll(10, TimeUnit.SECONDS);
            if (e.startsWith("900101," + id + ",")) {
                // Events of other sessions also become last, so a completion is only accepted
                // right after this session's 100% progress or as the first event seen.
                assertTrue(last == null || last.equals("900100," + id + ",100,"));
                // Searching from index 7 skips "900101,"; "900101,3,0,{...}" yields "0,{...}".
                return e.substring(e.indexOf(',', 7) + 1);
            }
            last = e;
        }
    }

    /** The next completion event of any session. */
    private static String nextFinish() throws Exception {
        String e;
        do {
            e = ShadowTCloudUpload.events.poll(10, TimeUnit.SECONDS);
        } while (!e.startsWith("900101,"));
        return e;
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void uploadsVideoWithCoverAndMediaToTheServer() throws Exception {
        TCloudUpload.PrepareUpload("sig");
        File video = file("v", 200000);
        File cover = file("c", 1000);
        int id = TCloudUpload.UploadVideoFile("sig", video.getPath(), cover.getPath(), false, false,
                "clip.mp4");
        String done = finish(id);
        assertTrue(done, done.startsWith("0,{"));
        // substring(2) drops the "0," result code, leaving the JSON result.
        JSONObject result = new JSONObject(done.substring(2));
        assertEquals("video", result.getString("mediaType"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), get(result.getString("videoURL")));
        assertArrayEquals(Files.readAllBytes(cover.toPath()), get(result.getString("coverURL")));
        int mediaId = TCloudUpload.UploadMediaFile("sig", cover.getPath(), false, false, "c.png");
        JSONObject media = new JSONObject(finish(mediaId).substring(2));
        assertArrayEquals(Files.readAllBytes(cover.toPath()), get(media.getString("mediaURL")));
    }

    @Test
    public void missingFileRefusedUploadAndStopFail() throws Exception {
        int id = TCloudUpload.UploadVideoFile("sig", "/no/such.mp4", "", false, false, "x.mp4");
        assertEquals("-1,file not found: /no/such.mp4", finish(id));
        File video = file("v", 1000);
        id = TCloudUpload.UploadMediaFile("forged", video.getPath(), false, false, "x.mp4");
        assertEquals("403,upload refused: 403", finish(id));
        // 1 << 24 bytes is 16 MiB, large enough to still be running when StopUpload is called.
        File big = file("big", 1 << 24);
        id = TCloudUpload.UploadVideoFile("sig", big.getPath(), "", false, false, "x.mp4");
        assertEquals(0, TCloudUpload.StopUpload(id));
        assertEquals("900101," + id + ",-1,upload cancelled", nextFinish());
        // Once the cancelled completion has arrived, the stopped session's id is given to the next
        // upload.
        assertEquals(id, TCloudUpload.UploadMediaFile("sig", video.getPath(), false, false, "y"));
        finish(id);

        // The completion of a stopped upload comes after a new upload has started; the stopped
        // upload's id is not handed out before it.
        CountDownLatch otherGate = new CountDownLatch(1);
        ShadowTCloudUpload.otherGate = otherGate;
        ShadowTCloudUpload.firstGate = new CountDownLatch(1);
        id = TCloudUpload.UploadVideoFile("sig", big.getPath(), "", false, false, "x.mp4");
        // Waits until the first upload is held at firstGate, so StopUpload hits it mid-transfer.
        assertTrue(ShadowTCloudUpload.waiting.tryAcquire(10, TimeUnit.SECONDS));
        TCloudUpload.StopUpload(id);
        int running = TCloudUpload.UploadVideoFile("sig", big.getPath(), "", false, false, "z.mp4");
        // The later upload is still held at otherGate, so only the stopped one can complete now.
        ShadowTCloudUpload.firstGate.countDown();
        assertEquals("900101," + id + ",-1,upload cancelled", nextFinish());
        int next = TCloudUpload.UploadMediaFile("sig", video.getPath(), false, false, "y");
        assertTrue(next != running);
        // Cleared before otherGate opens, so progress from here on passes without waiting.
        ShadowTCloudUpload.firstGate = null;
        otherGate.countDown();
        List<String> done = Arrays.asList(nextFinish(), nextFinish());
        assertTrue(done.toString(),
                done.stream().anyMatch(e -> e.startsWith("900101," + running + ",0,{")));
        assertTrue(done.toString(),
                done.stream().anyMatch(e -> e.startsWith("900101," + next + ",0,{")));
        big.delete();
    }
}
