/*
 * Tests EnterManager's page-package lifecycle against the base class's local package server. A
 * first show runs the built-in bundle while a download runs in the background and writes its
 * record (PREF_NB_NEW_URL_MD5 and related keys) to shared preferences; the next show then unpacks
 * the downloaded bundle. When a newer package arrives, the former current record moves to the
 * PREF_NB_OLD_ keys. Damaged or mismatching packages lose their records and the built-in bundle is
 * shown. livePage() reads the bundle actually in use.
 */
package com.tencent.up.nbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.tencent.mtt.hippy.HippyRootView;
import com.tencent.up.nb.NBApplication;
import com.tencent.up.nb.ParamManager;
import com.tencent.up.nb.common.FuncUtils;
import com.tencent.up.nb.update.IUpdateListener;
import com.tencent.up.nb.update.UpdateManager;
import com.tencent.up.nb.update.download.storage.DownloadFileManager;
import com.tencent.up.nb.view.NBView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EnterManagerTest extends NBShowTestBase {

    private static String livePage() throws Exception {
        // The jsbundle in the real-use directory is the page the engine runs, so its text shows
        // which package is live.
        File f = new File(DownloadFileManager.getNBRealUseFilesDir(), "index.android.jsbundle");
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private SharedPreferences prefs() {
        return FuncUtils.getSharedPreferences(activity);
    }

    @Test
    public void showUsesBuiltInPackageThenTheDownloadedOne() throws Exception {
        NBView view = show();
        assertNotNull(view);
        assertEquals(ParamManager.getModuleName(), ((HippyRootView) view.getChildAt(0)).getName());
        assertTrue(livePage().contains("built-in NB page package"));

        // Waits for the download record, then reshows; the second show uses v1 instead of the
        // built-in bundle.
        waitFor(() -> !prefs().getString("PREF_NB_NEW_URL_MD5", "").isEmpty());
        assertNotNull(reshow());
        assertEquals("// page v1", livePage());
    }

    private NBView reshow() throws InterruptedException {
        EnterManager.closeMainView();
        // Idling runs the posted view removal before the next show.
        shadowOf(Looper.getMainLooper()).idle();
        return show();
    }

    @Test
    public void badNewAndBackupPackagesClearTheirOwnRecordsAndBuiltInShows() throws Exception {
        show();
        waitFor(() -> !prefs().getString("PREF_NB_NEW_URL_MD5", "").isEmpty());
        String v1 = prefs().getString("PREF_NB_NEW_URL_MD5", "");
        reshow();
        server.publish(packageZip("v2", "// page v2"), "2");
        // This reshow still runs v1 while v2 downloads, which moves v1's record to the OLD keys.
        reshow();
        // The previous package's version is the last record written after a download.
        waitFor(() -> !prefs().getString("PREF_NB_OLD_VERSION", "").isEmpty());
        assertEquals(v1, prefs().getString("PREF_NB_OLD_URL_MD5", ""));
        // Appends one byte to both the current and the previous zip, damaging each one.
        for (String kind : new String[]{"NEW", "OLD"}) {
            String zip = DownloadFileManager.getNBCachePath(prefs().getString("PREF_NB_" + kind + "_URL_MD5", ""))
                    + File.separator + prefs().getString("PREF_NB_" + kind + "_FILENAME", "");
            try (FileOutputStream out = new FileOutputStream(zip, true)) {
                out.write(1);
            }
        }

        // offline, so no fresh download of v2 races the check of the damaged ones
        server.stop();
        reshow();
        assertTrue(livePage().contains("built-in NB page package"));
        // Both damaged packages had their own records cleared.
        assertEquals("", prefs().getString("PREF_NB_NEW_URL_MD5", ""));
        assertEquals("", prefs().getString("PREF_NB_OLD_URL_MD5", ""));
        assertEquals("", prefs().getString("PREF_NB_OLD_FILENAME", ""));
    }

    @Test
    public void directPackageUrlIsDownloadedAndUsedNext() throws Exception {
        // The package URL is given directly, with version_no=1; the first show still runs the
        // built-in bundle while the download proceeds.
        EnterManager.showMainView(server.getPackageUrl() + "?version_no=1", PARAMS, "1");
        waitFor(() -> !prefs().getString("PREF_NB_NEW_URL_MD5", "").isEmpty());
        assertTrue(livePage().contains("built-in NB page package"));
        EnterManager.closeMainView();
        shadowOf(Looper.getMainLooper()).idle();
        EnterManager.showMainView(server.getPackageUrl() + "?version_no=1", PARAMS, "1");
        // The second show builds its view only after unpacking, so the test waits for the view's
        // first child.
        waitFor(() -> nbView() != null && nbView().getChildCount() > 0);
        assertEquals("// page v1", livePage());
    }

    @Test
    public void nbAnswerIsReportedAsASuccessfulRequest() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        UpdateManager.getInstance(activity).requestNBPackage(server.getInfoUrl(), new IUpdateListener() {
            @Override
            public void onRequestResult(boolean succ, boolean useNB) {
                results.add(succ + " " + useNB);
            }

            @Override
            public void onDownloadResult(boolean succ) {
            }
        });
        waitFor(() -> !results.isEmpty());
        // A package answer is reported as a successful request that uses NB.
        assertEquals("[true true]", results.toString());
    }

    @Test
    public void nbViewBuildsWithOnlyAContext() {
        assertNotNull(new NBView(activity));
    }

    @Test
    public void offlineShowsBuiltInPackage() throws Exception {
        server.stop();
        assertNotNull(show());
        assertTrue(livePage().contains("built-in NB page package"));
    }

    @Test
    public void packageWithWrongMd5IsRefused() throws Exception {
        File zip = packageZip("v2", "// page v2");
        server.publish(zip, "2");
        // The zip is changed after it was published, so the download is refused; the test waits
        // for that refusal's log line on NB_NBUpdate.
        try (FileOutputStream out = new FileOutputStream(zip, true)) {
            out.write("tampered".getBytes(StandardCharsets.UTF_8));
        }
        assertNotNull(show());
        waitFor(() -> ShadowLog.getLogsForTag("NB_NBUpdate").stream().anyMatch(l -> l.msg.equals("MD5 值不一致")));
        // No current-package record is written, and the reshow falls back to the built-in bundle.
        assertEquals("", prefs().getString("PREF_NB_NEW_URL_MD5", ""));
        assertNotNull(reshow());
        assertTrue(livePage().contains("built-in NB page package"));
    }

    @Test
    public void h5AnswerOpensTheH5PageAndShowsNoView() throws Exception {
        server.setH5Url("http://127.0.0.1/h5/page");
        EnterManager.showMainView(server.getInfoUrl(), PARAMS, "2");
        waitFor(() -> !ShadowJNIManager.calls.isEmpty());
        // An H5 answer is passed to the JNI shadow as openActionResult with 1008 and the URL, and
        // no NB view is shown.
        assertEquals("openActionResult 1008 http://127.0.0.1/h5/page", ShadowJNIManager.calls.get(0));
        assertNull(nbView());
        assertFalse(NBApplication.getInstance().hasShowMainView);

        server.setH5Url(null);
        assertNotNull(show());
        // Once the H5 URL is cleared, showing makes no further JNI call.
        assertEquals(1, ShadowJNIManager.calls.size());
    }

    @Test
    public void closeRemovesViewAndTellsTheGame() throws Exception {
        show();
        EnterManager.closeMainView();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nbView());
        // Closing removes the view and sends only reportClose to the game.
        assertEquals("[reportClose]", ShadowJNIManager.calls.toString());
        assertFalse(NBApplication.getInstance().hasShowMainView);
    }

    @Test
    public void engineErrorClosesTheView() throws Exception {
        NBView view = show();
        // log called without its message argument makes the engine close the view, which is
        // detached from its parent after the idle.
        engineContext(view).getModuleManager().callNativeMethod("JsCommonModule", "log");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nbView());
        assertNull(view.getParent());
    }
}
