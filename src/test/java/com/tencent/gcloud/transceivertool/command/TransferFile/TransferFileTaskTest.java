/*
 * Runs log-upload tasks against the local test server and checks what is uploaded and reported.
 * Files are written under the app's external files directory, tasks name them by a path relative
 * to it, and the server records each upload by its destination name. A single file arrives as a
 * zip holding that file, and a folder is split into one upload per file with numbered names.
 * Absolute paths outside that directory, parent-directory escapes and auth codes the server never
 * issued are all refused before anything is stored.
 */
package com.tencent.gcloud.transceivertool.command.TransferFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.gcloud.transceivertool.TransceiverTestBase;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.util.FileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class TransferFileTaskTest extends TransceiverTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a log task aimed at the server's /upload URL with maxFileNum fixed at 2; authCodes is
     * a ;;-separated list, and the folder case passes one issued code per file after the leading x
     * item.
     */
    private String logTask(long id, String logPath, String destName, String authCode, String authCodes) {
        return task("log", id, String.format(",\"logPath\":\"%s\",\"destName\":\"%s\",\"url\":\"%s\",\"authCode\":\"%s\",\"authCodes\":\"%s\",\"maxFileNum\":\"2\"",
                logPath, destName, server.url("/upload"), authCode, authCodes));
    }

    /**
     * Creates missing parent folders first so nested paths such as logs/game.log can be written.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void uploadsAFileAndSplitsAFolderIntoOneTaskPerFile() throws Exception {
        String exDir = FileUtil.getExFileDir(RuntimeEnvironment.getApplication());
        write(new File(exDir, "logs/game.log"), "frame 1");
        write(new File(exDir, "multi/a.log"), "aaa");
        write(new File(exDir, "multi/b.log"), "bbb");
        String code = server.issueAuthCode();
        runTasks("[" + logTask(1, "logs/game.log", "game.zip", code, "x;;" + code)
                + "," + logTask(2, "multi", "multi.zip", code, "x;;" + code + ";;" + code) + "]");

        assertEquals("0", report("log").getString("event_code"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.uploads.get("game.zip")));
        assertEquals("game.log", zip.getNextEntry().getName());

        // After the single file's report, the assertions expect one more success report and then
        // one per split file, each naming the numbered destination it was uploaded as.
        assertEquals("0", report("log").getString("event_code"));
        assertEquals("multi.zip_1", report("log").getString("server_path"));
        assertEquals("multi.zip_2", report("log").getString("server_path"));
        assertTrue(server.uploads.containsKey("multi.zip_1") && server.uploads.containsKey("multi.zip_2"));
    }

    @Test
    public void privatePathsAndUnknownAuthCodesAreRefused() throws Exception {
        String exDir = FileUtil.getExFileDir(RuntimeEnvironment.getApplication());
        write(new File(exDir, "logs/game.log"), "frame 1");
        // The temp folder is named after the app package, so this file's absolute path contains
        // the package name yet lies outside the external files directory and must still count as
        // private.
        File otherFolder = tmp.newFolder(RuntimeEnvironment.getApplication().getPackageName());
        write(new File(otherFolder, "game.log"), "frame 1");
        String code = server.issueAuthCode();
        runTasks("[" + logTask(3, "/etc/hosts", "h.zip", "c", "x;;c")
                + "," + logTask(4, "../logs/game.log", "h.zip", "c", "x;;c")
                + "," + logTask(6, new File(otherFolder, "game.log").getAbsolutePath(), "o.zip", code, "x;;" + code)
                + "," + logTask(5, "logs/game.log", "g.zip", "not-issued", "x;;c") + "]");
        // Tasks run in the order 3, 4, 6, 5 and their reports are checked in that order: absolute
        // system path, parent escape, foreign folder, then an unissued auth code that the server
        // answers with a bad HTTP response code.
        assertEquals(ErrorCode.ERROR_PRIVATE_FILE.getKeyStr(), report("log").getString("event_code"));
        assertEquals(ErrorCode.ERROR_PRIVATE_FILE.getKeyStr(), report("log").getString("event_code"));
        assertEquals(ErrorCode.ERROR_PRIVATE_FILE.getKeyStr(), report("log").getString("event_code"));
        assertEquals(ErrorCode.ERROR_HTTP_RESP_CODE.getKeyStr(), report("log").getString("event_code"));
        // Nothing reaches the server, not even for task 5, whose path is allowed but whose code is
        // refused.
        assertTrue(server.uploads.isEmpty());
    }
}
