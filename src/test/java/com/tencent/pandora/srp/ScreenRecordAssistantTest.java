/*
 * Drives the static ScreenRecordAssistant API inside a 1280×720 landscape mdpi configuration and
 * checks recording, settings, device queries, editing, the gallery and the floating panel. Results
 * come back through host.next() as "eventID,errorCode,extraInfo" strings, and the intent from
 * host.consent() carries what the recorder was configured with. The settings are static, so
 * reset() puts back the values the tests change. Nested shadows record native results, count
 * extractor releases and asset closes, and open assets from the files dir. find() searches every
 * window added through the WindowManager for the floating panel's views.
 */
package com.tencent.pandora.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tencent.pandora.srp.cache.SharedPreferences;
import com.tencent.pandora.srp.cache.UserSettings;
import com.tencent.pandora.srp.media.MediaAudioUtils;
import com.tencent.pandora.srp.media.record.ScreenRecordService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ScreenRecordAssistantTest {
    /**
     * A fresh helper per test, since JUnit builds a new test instance for each test method.
     */
    private final SrpTestSupport host = new SrpTestSupport();

    @After
    public void reset() {
        // Runs after every test so a changed quality, orientation, audio, watermark or cover size
        // does not carry into the next test.
        ScreenRecordAssistant.setVideoQuality(2);
        ScreenRecordAssistant.setVideoOrientation(Configuration.ORIENTATION_LANDSCAPE);
        ScreenRecordAssistant.enableInGameAudio(false);
        ScreenRecordAssistant.enableBgmMix(false);
        ScreenRecordAssistant.setWatermark(null, 1, 1);
        ScreenRecordAssistant.setCoverSize(200, 200);
    }

    private File clip(String name, int size) throws Exception {
        File f = new File(host.activity.getFilesDir(), name);
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            // Bytes count 0 to 255 and wrap, giving fixed file contents for the MD5 check.
            b[i] = (byte) i;
        }
        Files.write(f.toPath(), b);
        // The "12345" given here shows up as duration 12 in getVideoInfo.
        SrpTestSupport.frame(f.getPath(), "12345");
        return f;
    }

    @Test
    public void lifecycleIsReportedAndPausesResumesAndStopsRecording() throws Exception {
        host.start();
        String path = host.record();
        // Pausing and stopping are reported as event 5 with codes 3 and 4, in that order.
        host.controller.pause().stop();
        assertEquals("5,3,onActivityPaused", host.next());
        assertEquals("5,4,onActivityStopped", host.next());
        // Two samples 300 ms apart must match, showing nothing is written to the file while
        // paused.
        Thread.sleep(200);
        long paused = new File(path).length();
        Thread.sleep(300);
        assertEquals(paused, new File(path).length());
        host.controller.start().resume();
        assertEquals("5,1,onActivityStarted", host.next());
        assertEquals("5,2,onActivityResumed", host.next());
        Thread.sleep(300);
        assertTrue(new File(path).length() > paused);
        host.controller.destroy();
        // Destroying the activity ends the recording and reports event 2.
        assertTrue(host.next().startsWith("2,"));
    }

    @Implements(ScreenRecordAssistant.class)
    public static class ShadowNativeResult {
        /**
         * Static and never cleared, so it holds the calls from every test run with this shadow.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void nativeOnRecordResult(int eventID, int errorCode, String extraInfo,
                long functionPtr) {
            // extraInfo is left out, so assertions check only the event, the code and the listener
            // pointer.
            calls.add(eventID + "," + errorCode + "," + functionPtr);
        }
    }

    @Test
    @Config(shadows = ShadowNativeResult.class)
    public void resultsGoToTheNativeCallbackOrToUnity() throws Exception {
        host.start();
        ShadowLog.clear();
        ScreenRecordAssistant.setScreenRecordListener(42L);
        // With a listener pointer set, the invalid paths argument goes to the native callback as
        // error -1, tagged with pointer 42.
        ScreenRecordAssistant.getVideoMd5(9, "not json");
        assertEquals(Arrays.asList("9,-1,42"), ShadowNativeResult.calls);
        // A pointer of -1 routes results to Unity instead, seen here as a log line under the
        // "Unity" tag, and the native list stays at one entry.
        ScreenRecordAssistant.setScreenRecordListener(-1L);
        ScreenRecordAssistant.getVideoInfo(10, "{\"paths\":[]}");
        assertEquals(1, ShadowNativeResult.calls.size());
        assertEquals("SRMessageReceiver.onRecordResult({\"eventID\":10,\"errorCode\":0,\"extraInfo\":\"[]\"})",
                ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void recordsTheScreenToAFile() throws Exception {
        host.start();
        assertTrue(ScreenRecordAssistant.startRecorder());
        String path = host.consent().getStringExtra(ScreenRecordService.EXTRA_VIDEO_FILE_PATH);
        // Event 1 with code 1002 means recording started.
        assertEquals("1,1002,", host.next());
        assertTrue(ScreenRecordAssistant.isRecording());
        host.activity.onWindowFocusChanged(true);
        host.activity.onWindowFocusChanged(true);
        // 2.2 seconds of recording are reported as duration 2, in whole seconds.
        Thread.sleep(2200);
        ScreenRecordAssistant.stopRecorder();
        String done = host.next();
        assertTrue(done, done.startsWith("2,1000,"));
        // substring(7) drops the "2,1000," prefix.
        JSONObject info = new JSONObject(done.substring(7));
        assertEquals(path, info.getString("localVideoPath"));
        assertEquals(2, info.getInt("duration"));
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void refusedConsentAndTooShortRecordingAreReported() throws Exception {
        host.start();
        ScreenRecordAssistant.startRecorder();
        // Request code 10000 with RESULT_CANCELED answers the consent request and is reported as
        // event 1, code 1003.
        host.activity.onActivityResult(10000, Activity.RESULT_CANCELED, null);
        assertEquals("1,1003,permission request cancel by user", host.next());
        host.record();
        // Stopping right after starting is reported as error -18 and leaves nothing recording.
        ScreenRecordAssistant.stopRecorder();
        assertTrue(host.next().startsWith("2,-18,"));
        assertFalse(ScreenRecordAssistant.isRecording());
    }

    @Test
    public void settingsReachTheRecorder() throws Exception {
        host.start();
        File mark = new File(host.activity.getFilesDir(), "mark.png");
        try (FileOutputStream out = new FileOutputStream(mark)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Quality 1 in portrait gives 360×640 at 1,200,000 bit/s in the consent intent; with
        // in-game audio and BGM mix on, the audio source is 2 and user setting 100004 is true.
        ScreenRecordAssistant.setVideoQuality(1);
        ScreenRecordAssistant.setVideoOrientation(Configuration.ORIENTATION_PORTRAIT);
        ScreenRecordAssistant.enableInGameAudio(true);
        ScreenRecordAssistant.enableBgmMix(true);
        ScreenRecordAssistant.setWatermark(mark.getPath(), 0.5f, 0.5f);
        ScreenRecordAssistant.startRecorder();
        Intent data = host.consent();
        assertEquals("1,1002,", host.next());
        assertEquals(360, data.getIntExtra(ScreenRecordService.EXTRA_VIDEO_FORMAT_WIDTH, 0));
        assertEquals(640, data.getIntExtra(ScreenRecordService.EXTRA_VIDEO_FORMAT_HEIGHT, 0));
        assertEquals(1200000, data.getIntExtra(ScreenRecordService.EXTRA_VIDEO_BIT_RATE, 0));
        assertEquals(2, data.getIntExtra(ScreenRecordService.EXTRA_AUDIO_SOURCE, 0));
        assertTrue(UserSettings.getBoolean(100004, false));
        // The watermark bitmap's 20×10 size appears in the log, showing the file reached the
        // watermark texture.
        assertTrue(ShadowLog.getLogsForTag("PSR WaterMarkTexture").stream()
                .anyMatch(l -> l.msg.equals("Bitmap Size:20, 10")));
        // Orientation goes back before stopping; reset() also restores it.
        ScreenRecordAssistant.setVideoOrientation(Configuration.ORIENTATION_LANDSCAPE);
        ScreenRecordAssistant.stopRecorder();
        assertTrue(host.next().startsWith("2,"));
    }

    @Test
    public void queriesAnswerFromTheDevice() throws Exception {
        host.start();
        // ShadowStatFs counts 4096-byte blocks, so 30 × 256 available blocks is 30 MiB, the value
        // expected; the free count of 50 × 256 is not what is reported.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100 * 256, 50 * 256,
                30 * 256);
        assertEquals(30, ScreenRecordAssistant.getFreeDiskSpace());
        assertEquals("6.0.10",
                new JSONObject(ScreenRecordAssistant.getDeviceInfo()).getString("SdkVersion"));
        // -17 means not granted; after granting, the answer is 0.
        assertEquals(-17, ScreenRecordAssistant.checkSDKPermission("RECORD_AUDIO"));
        ScreenRecordAssistant.requestSDKPermission(7, "RECORD_AUDIO");
        // The denied result for request code 1 is reported under the id 7 given to
        // requestSDKPermission.
        host.activity.onRequestPermissionsResult(1,
                new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("7,-17,{\"permission\":\"RECORD_AUDIO\",\"isGrant\":false}", host.next());
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(0, ScreenRecordAssistant.checkSDKPermission("RECORD_AUDIO"));
        // Once the permission is granted, the request answers at once, without a permission
        // result.
        ScreenRecordAssistant.requestSDKPermission(8, "RECORD_AUDIO");
        assertEquals("8,0,{\"permission\":\"RECORD_AUDIO\",\"isGrant\":true}", host.next());
        // An unknown content URI gives -1 instead of a descriptor.
        assertEquals(-1, ScreenRecordAssistant.getFdFromUri("content://none/1"));
    }

    @Test
    public void momentsVideoCutsTheLastRecording() throws Exception {
        host.start();
        String path = host.record();
        Thread.sleep(2200);
        ScreenRecordAssistant.stopRecorder();
        assertTrue(host.next().startsWith("2,1000,"));
        // The extractor is given one audio track for the recorded file, using the file's own bytes
        // as samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1),
                Files.readAllBytes(new File(path).toPath()));
        ScreenRecordAssistant.generateMomentsVideo("[{\"timestamps\":[{\"start\":0,\"end\":5000}]}]");
        // Event 3 first reports progress code 100, then result code 0 with one entry per segment.
        assertEquals("3,100,{\"speed\":0}", host.next());
        String result = host.next();
        assertTrue(result, result.startsWith("3,0,["));
        // substring(4) drops "3,0,".
        assertEquals(1, new JSONArray(result.substring(4)).length());
        // The cut, named with a "5_" prefix, lands two directory levels above the recording.
        File[] cuts = new File(path).getParentFile().getParentFile().listFiles(
                (d, n) -> n.startsWith("5_"));
        assertEquals(1, cuts.length);
        assertTrue(cuts[0].length() > 0);
        // An empty timestamps list gives -2, and unparseable JSON gives -1.
        ScreenRecordAssistant.generateMomentsVideo("[{\"timestamps\":[]}]");
        assertEquals("3,-2,please invoke startRecord first", host.next());
        ScreenRecordAssistant.generateMomentsVideo("not json");
        assertEquals("3,-1,video edit info invalid", host.next());
    }

    @Test
    public void coverMd5AndInfoOfVideoFiles() throws Exception {
        host.start();
        File f = clip("clip.mp4", 2000);
        String paths = new JSONObject().put("paths", new JSONArray().put(f.getPath())).toString();
        ScreenRecordAssistant.setCoverSize(100, 80);
        ScreenRecordAssistant.generateVideoCover(11, paths);
        String cover = new JSONArray(host.next().substring(5)).getJSONObject(0)
                .getString(f.getPath());
        // Asked for 100×80, the cover file is named 100x56, so the height comes out as 56 rather
        // than the requested 80.
        assertTrue(cover, cover.endsWith("_100x56.png"));
        assertTrue(new File(cover).isFile());
        ScreenRecordAssistant.getVideoMd5(12, paths);
        byte[] all = Files.readAllBytes(f.toPath());
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // The expected MD5 covers the first 256 bytes and the 256 bytes starting at 1488, which
        // for this 2000-byte clip is 512 bytes before the end.
        md5.update(all, 0, 256);
        md5.update(all, 1488, 256);
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest()) {
            hex.append(String.format("%02x", b));
        }
        // The JSON output escapes each "/" in the path as "\/", so the expected string does the
        // same.
        assertEquals("12,0,{\"" + f.getPath().replace("/", "\\/") + "\":\"" + hex + "\"}",
                host.next());
        ScreenRecordAssistant.getVideoInfo(13, paths);
        JSONObject info = new JSONArray(host.next().substring(5)).getJSONObject(0);
        assertEquals(12, info.getInt("duration"));
        assertEquals(2000, info.getLong("size"));
        // The cover made by generateVideoCover is reported back as the clip's cover.
        assertEquals(cover, info.getString("cover"));
        // Without a "paths" key the call answers with -1.
        ScreenRecordAssistant.getVideoInfo(14, "{}");
        assertTrue(host.next().startsWith("14,-1,"));
    }

    @Test
    public void galleryKeepsAndDeletesVideos() throws Exception {
        host.start();
        File f = clip("keep.mp4", 100);
        String uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1";
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // Writes to this URI land in album, so its size shows how many bytes were copied.
        shadowOf(host.activity.getContentResolver()).registerOutputStream(Uri.parse(uri), album);
        ScreenRecordAssistant.moveVideoToAlbum(21, "Moments", f.getPath());
        assertEquals("21,0," + uri, host.next());
        assertEquals(100, album.size());
        ScreenRecordAssistant.deleteVideoByAlbum(22, "Moments", uri);
        assertTrue(shadowOf(host.activity.getContentResolver()).getDeletedUris()
                .contains(Uri.parse(uri)));
        ScreenRecordAssistant.moveVideoToAlbum(23, "Moments", "/no/such.mp4");
        // A missing source file gives -911 with an empty extra.
        assertEquals("23,-911,", host.next());
    }

    private View find(int id) {
        // Idling the main looper first lets posted window additions and removals take effect
        // before the search.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl wm = Shadow.extract(host.activity.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (v.findViewById(id) != null) {
                return v.findViewById(id);
            }
        }
        // null means no window holds the id, which the tests use to show that a view has gone.
        return null;
    }

    @Test
    public void floatingButtonOpensThePanelAndShowsState() throws Exception {
        host.start();
        ScreenRecordAssistant.showRecorderDialog(0.5f, 0.5f);
        // Code 1005 reports that the floating button is shown.
        assertEquals("1,1005,float record dialog showed", host.next());
        assertTrue(ScreenRecordAssistant.isRecorderDialogShow());
        ScreenRecordAssistant.updateRedDot(true);
        assertEquals(View.VISIBLE, find(R.id.psr_record_red_dot).getVisibility());
        find(R.id.psr_btn_record).performClick();
        // Clicking the floating button replaces it with the panel, where the red dot set by
        // updateRedDot is also visible.
        assertEquals(null, find(R.id.psr_btn_record));
        assertEquals(View.VISIBLE, find(R.id.red_dot).getVisibility());
        find(R.id.btn_videomanager).performClick();
        // Opening the video manager reports event 4 and clears the red dot.
        assertEquals("4,0,", host.next());
        assertEquals(View.GONE, find(R.id.red_dot).getVisibility());
        find(R.id.ic_back).performClick();
        ScreenRecordAssistant.notifySpaceNotEnough();
        TextView status = (TextView) find(R.id.psr_record_status);
        assertEquals(host.activity.getString(R.string.psr_space_not_enough_tips), status.getText());
        assertEquals(View.VISIBLE, status.getVisibility());
        ScreenRecordAssistant.closeRecorderDialog();
        assertEquals(null, find(R.id.psr_btn_record));
        assertFalse(ScreenRecordAssistant.isRecorderDialogShow());
    }

    private PointF drag() {
        View panel = find(R.id.psr_btn_record).getRootView();
        // Four events at x = 20, 120, 220 and 320 with y fixed at 20, so an unlocked drag moves
        // 300 px to the right.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            panel.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], 20 + 100 * i, 20, 0));
        }
        // The stored position tells whether the drag moved the button.
        return SharedPreferences.getInstance().getRecordPosition();
    }

    @Test
    public void lockedButtonPositionDoesNotMove() throws Exception {
        host.start();
        ScreenRecordAssistant.lockRecorderPosition();
        ScreenRecordAssistant.showRecorderDialog(0f, 0f);
        assertEquals(new PointF(0f, 0f), drag());
        ScreenRecordAssistant.unLockRecorderPosition();
        // At mdpi a 300 px move on a 1280-wide screen is 300/1280 ≈ 0.234 of the width.
        assertEquals(300f / 1280, drag().x, 0.01f);
        ScreenRecordAssistant.closeRecorderDialog();
    }

    private String recordFromPanel() throws Exception {
        host.start();
        ScreenRecordAssistant.showRecorderDialog(0.5f, 0.5f);
        host.next();
        // The first click opens the panel, and the second starts recording from it.
        find(R.id.psr_btn_record).performClick();
        find(R.id.btn_record).performClick();
        // The path from the panel holds a "TMP" directory; the finished file is expected without
        // it.
        return host.consent().getStringExtra(ScreenRecordService.EXTRA_VIDEO_FILE_PATH);
    }

    @Test
    public void panelRecordsIntoTheVideoFolder() throws Exception {
        String tmp = recordFromPanel();
        String path = tmp.replace("TMP" + File.separator, "");
        SrpTestSupport.frame(path, "2500");
        assertEquals("1,1002,", host.next());
        Thread.sleep(2200);
        // Advancing the main looper two seconds updates the timer text to 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:02", ((TextView) find(R.id.psr_btn_record_text)).getText().toString());
        find(R.id.psr_btn_record).performClick();
        JSONObject info = new JSONObject(host.next().substring(7));
        assertEquals(2, info.getInt("type"));
        assertEquals(path, info.getString("localVideoPath"));
        // Stopping moves the recording from the TMP path to the final one.
        assertFalse(new File(tmp).exists());
        ScreenRecordAssistant.closeRecorderDialog();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port-mdpi")
    public void qualityStopsAtTheSmallestSizeOnASmallScreen() throws Exception {
        host.start();
        ScreenRecordAssistant.startRecorder();
        Intent data = host.consent();
        // On a 320×470 portrait screen the requested size is 528×360.
        assertEquals(528, data.getIntExtra(ScreenRecordService.EXTRA_VIDEO_FORMAT_WIDTH, 0));
        assertEquals(360, data.getIntExtra(ScreenRecordService.EXTRA_VIDEO_FORMAT_HEIGHT, 0));
        assertEquals("1,1002,", host.next());
        ScreenRecordAssistant.stopRecorder();
        assertTrue(host.next().startsWith("2,"));
    }

    @Test
    public void editInfoKeepsAFractionalSpeed() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.fromJson(new JSONObject("{\"speed\":1.5,\"timestamps\":[]}"));
        // A speed of 1.5 is kept, not rounded to a whole number.
        assertEquals(1.5f, info.speed, 0f);
    }

    @Test
    public void failedMoveKeepsTheRecordingAndReportsWhereItIs() throws Exception {
        String tmp = recordFromPanel();
        // A directory at the final path blocks the move, so the result reports the TMP path and
        // the recording stays there.
        assertTrue(new File(tmp.replace("TMP" + File.separator, "")).mkdirs());
        assertEquals("1,1002,", host.next());
        Thread.sleep(2200);
        find(R.id.psr_btn_record).performClick();
        JSONObject info = new JSONObject(host.next().substring(7));
        assertEquals(tmp, info.getString("localVideoPath"));
        assertTrue(new File(tmp).length() > 0);
        ScreenRecordAssistant.closeRecorderDialog();
    }

    @Test
    public void recordingNotificationOpensTheServiceImmutably() throws Exception {
        host.start();
        ScreenRecordService service =
                Robolectric.buildService(ScreenRecordService.class).create().get();
        service.onBind(new Intent());
        // The foreground notification's content intent must be immutable and must start a service.
        PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertTrue(shadowOf(open).isImmutable());
        assertTrue(shadowOf(open).isServiceIntent());
    }

    @Implements(MediaExtractor.class)
    public static class ShadowCountedExtractor extends ShadowMediaExtractor {
        /**
         * Static count of release calls; release here does no other work.
         */
        static int released;

        @Implementation
        protected void release() {
            released++;
        }
    }

    /** Assets opened as a file descriptor come from an uncompressed file in the files dir. */
    @Implements(AssetManager.class)
    public static class ShadowUncompressedAssets extends ShadowArscAssetManager14 {
        @Implementation
        protected static ParcelFileDescriptor nativeOpenAssetFd(long ptr, String fileName,
                long[] outOffsets) throws IOException {
            File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), fileName);
            // Offsets of 0 and the file length cover the whole file as the asset's data.
            outOffsets[0] = 0;
            outOffsets[1] = f.length();
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Implements(AssetFileDescriptor.class)
    public static class ShadowCountedAssetFd {
        /**
         * Static count of close calls on asset descriptors.
         */
        static int closed;

        @Implementation
        protected void close() {
            closed++;
        }
    }

    @Test
    @Config(shadows = {ShadowCountedExtractor.class, ShadowUncompressedAssets.class,
        ShadowCountedAssetFd.class})
    public void audioFormatReadsReleaseTheExtractorAndCloseTheAsset() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.m4a");
        // 100 zero bytes on disk; the registered track gives the extractor its audio format.
        Files.write(f.toPath(), new byte[100]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getPath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[100]);
        assertEquals(44100, MediaAudioUtils.getAudioSampleRate(
                MediaAudioUtils.getAudioFormatByMediaExtractor(f.getPath())));
        // Reading by path releases the extractor once.
        assertEquals(1, ShadowCountedExtractor.released);
        MediaAudioUtils.getAudioFormatByMediaExtractor(RuntimeEnvironment.getApplication(),
                "a.m4a");
        // Reading by asset name releases a second extractor and closes the asset descriptor once.
        assertEquals(2, ShadowCountedExtractor.released);
        assertEquals(1, ShadowCountedAssetFd.closed);
    }
}
