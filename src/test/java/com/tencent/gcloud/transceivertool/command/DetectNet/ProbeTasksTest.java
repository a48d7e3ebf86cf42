package com.tencent.gcloud.transceivertool.command.DetectNet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.gcloud.transceivertool.TransceiverTestBase;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProbeTasksTest extends TransceiverTestBase {

    private String boce(long id, String protocol, int port, String content) {
        return task("boce", id, String.format(",\"url\":\"127.0.0.1\",\"port\":\"%d\",\"protocol\":\"%s\",\"probeTimes\":\"2\",\"content\":\"%s\"", port, protocol, content));
    }

    @Test
    public void pingSocketProbeAndRouteTraceRunOnLoopback() throws Exception {
        // A ping with count 2 gives two results split by semicolons and no loss; the UDP probe
        // with probeTimes 2 gives two results split by bars.
        runTasks("[" + task("ping", 1, ",\"url\":\"127.0.0.1\",\"count\":\"2\"")
                + "," + boce(2, "udp", server.udpPort(), "*#9527#414243")
                + "," + boce(3, "TCP", server.tcpPort(), "hello")
                + "," + task("tracert", 4, ",\"url\":\"127.0.0.1\",\"maxHop\":\"3\"") + "]");
        JSONObject ping = report("ping");
        assertEquals("0", ping.getString("ping_loss"));
        assertEquals(2, ping.getString("ping_result").split(";").length);
        assertEquals("127.0.0.1", ping.getString("server_addr"));

        JSONObject udp = report("boce");
        assertEquals("0", udp.getString("event_code"));
        assertEquals(2, udp.getString("probe_result").split("\\|").length);
        // The echo is compared with ABC rather than with the content string, so the UDP probe does
        // not send its content literally; the queue is then cleared because the second UDP probe's
        // echo would otherwise be read as the TCP one.
        assertArrayEquals("ABC".getBytes(), server.echoed.poll(5, TimeUnit.SECONDS));
        server.echoed.clear();
        // The protocol is reported with the capitals it was given in.
        assertEquals("TCP", report("boce").getString("protocol"));
        assertArrayEquals("hello".getBytes(), server.echoed.poll(5, TimeUnit.SECONDS));

        JSONObject tracert = report("tracert");
        assertTrue(tracert.getString("tracert_route"), tracert.getString("tracert_route").startsWith("1:127.0.0.1:"));
        assertEquals("true", tracert.getString("tracert_reached"));
    }

    @Test
    public void probeWithoutAPortOrProtocolIsInvalid() throws Exception {
        // Protocol icmp and a task with no port are both rejected with ERROR_PARAM_TASK_INVALID,
        // one report each, in order.
        runTasks("[" + boce(5, "icmp", server.udpPort(), "x") + "," + task("boce", 6, ",\"url\":\"127.0.0.1\",\"protocol\":\"udp\"") + "]");
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKeyStr(), report("boce").getString("event_code"));
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKeyStr(), report("boce").getString("event_code"));
    }
}
