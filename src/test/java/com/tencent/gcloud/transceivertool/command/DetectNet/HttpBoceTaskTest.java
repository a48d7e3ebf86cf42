/*
 * Runs httpboce tasks against byte ranges served by the loopback cloud and checks the reports:
 * HTTP code, the digest of the received bytes against the expected md5, the content range, address
 * and timing fields. It also checks the error codes for a port where nothing listens and for a
 * range the server cannot serve, so each test reads the reports in the order the tasks were
 * listed.
 */
package com.tencent.gcloud.transceivertool.command.DetectNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.tencent.gcloud.transceivertool.TransceiverTestBase;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class HttpBoceTaskTest extends TransceiverTestBase {

    /**
     * The range bounds go out as strings, with one request header and an extra body string
     * alongside the expected md5.
     */
    private static String msg(String method, String url, int start, int end, String md5) {
        return String.format(",\"method\":\"%s\",\"url\":\"%s\",\"rangeStart\":\"%d\",\"rangeEnd\":\"%d\",\"md5\":\"%s\",\"headInfo\":{\"X-Probe\":\"1\"},\"extraInfo\":\"body\"",
                method, url, start, end, md5);
    }

    @Test
    public void getAndPostRangesAreReportedWithTheirDigest() throws Exception {
        // Task 1 expects the real md5 of bytes 0 to 99, task 2 an md5 that does not match; task 2
        // still reports event_code 0, so a mismatch is reported in the digests, not as an error.
        String url = server.rangeUrl();
        runTasks("[" + task("httpboce", 1, msg("get", url, 0, 99, server.rangeMd5(0, 99)))
                + "," + task("httpboce", 2, msg("post", url, 100, 199, "0123456789abcdef0123456789abcdef")) + "]");
        JSONObject get = report("httpboce");
        assertEquals("206", get.getString("dst_httpcode"));
        assertEquals(get.getString("src_md5"), get.getString("dst_md5"));
        // This is the server's Content-Range: a 100-byte slice of a 4096-byte body.
        assertEquals("bytes 0-99/4096", get.getString("dst_filetotal"));
        assertEquals("127.0.0.1", get.getString("server_addr"));
        assertFalse(get.getString("connect_time").isEmpty());
        assertFalse(get.getString("dst_nwsinfo").isEmpty());
        assertEquals("0", get.getString("event_code"));

        JSONObject post = report("httpboce");
        assertEquals("post", post.getString("method"));
        assertEquals("206", post.getString("dst_httpcode"));
        assertEquals(server.rangeMd5(100, 199), post.getString("dst_md5"));
        assertNotEquals(post.getString("src_md5"), post.getString("dst_md5"));
        assertEquals("127.0.0.1", post.getString("server_addr"));
        assertEquals("0", post.getString("event_code"));
    }

    @Test
    public void bodyArrivingInPartsIsDigestedWhole() throws Exception {
        // This URL sends the body in several parts; both digests still match, so the task reads to
        // the end before hashing.
        String url = server.splitRangeUrl();
        runTasks("[" + task("httpboce", 6, msg("get", url, 0, 99, server.rangeMd5(0, 99)))
                + "," + task("httpboce", 7, msg("post", url, 100, 199, server.rangeMd5(100, 199))) + "]");
        JSONObject get = report("httpboce");
        assertEquals("206", get.getString("dst_httpcode"));
        assertEquals(get.getString("src_md5"), get.getString("dst_md5"));
        JSONObject post = report("httpboce");
        assertEquals("206", post.getString("dst_httpcode"));
        assertEquals(post.getString("src_md5"), post.getString("dst_md5"));
    }

    @Test
    public void getOrPostThatNeverConnectsKeepsItsErrorCode() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing it leaves a port where nothing listens.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // Tasks run in the order listed, 3, 5 then 4: the two that cannot connect report
        // ERROR_HTTP_RESP_NULL with dst_md5 -1, and task 4, asking for bytes 0 to 2000, reports
        // ERROR_PARAM_TASK_INVALID.
        runTasks("[" + task("httpboce", 3, msg("get", "http://127.0.0.1:" + closedPort + "/x", 0, 9, server.rangeMd5(0, 9)))
                + "," + task("httpboce", 5, msg("post", "http://127.0.0.1:" + closedPort + "/x", 0, 9, server.rangeMd5(0, 9)))
                + "," + task("httpboce", 4, msg("get", server.rangeUrl(), 0, 2000, server.rangeMd5(0, 9))) + "]");
        JSONObject failed = report("httpboce");
        assertEquals(ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr(), failed.getString("event_code"));
        assertEquals("-1", failed.getString("dst_md5"));
        assertEquals(ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr(), report("httpboce").getString("event_code"));
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKeyStr(), report("httpboce").getString("event_code"));
    }

}
