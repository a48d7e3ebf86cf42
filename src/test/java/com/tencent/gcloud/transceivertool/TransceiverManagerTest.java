/*
 * Runs TransceiverManager.init against the loopback cloud from TransceiverTestBase and follows the
 * reports it posts: the config query, the cap on queued tasks, retries of failed config requests,
 * and insertion of tasks near the front of the queue. Reports are read in the order the server
 * receives them, so the assertions also fix the order in which tasks run.
 */
package com.tencent.gcloud.transceivertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tencent.gcloud.transceivertool.command.AutoTask.AutoDnsTask;
import com.tencent.gcloud.transceivertool.command.Pipeline.SignalPipeTask;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TransceiverManagerTest extends TransceiverTestBase {

    @Test
    public void initQueriesCloudAndQueuesListedTasksUpToTheCap() throws Exception {
        // Builds 12 signal tasks with ids 100 to 111; the first name is in capitals and still
        // produces a signal report, so names are matched without regard to case.
        StringBuilder tasks = new StringBuilder("[");
        for (int i = 0; i < 12; i++) {
            tasks.append(i == 0 ? "" : ",").append(task(i == 0 ? "SIGNAL" : "signal", 100 + i, ",\"signal\":\"hello\""));
        }
        runTasks(tasks + "]");
        JSONObject init = report("init");
        assertEquals("0", init.getString("response_code"));
        assertEquals("0", init.getString("event_code"));
        // The running init task still heads the queue, so it is counted with the ten it queued.
        assertEquals("11", init.getString("task_num"));
        JSONObject request = new JSONObject(server.configRequests.get(0));
        assertEquals("app1", request.getString("appid"));
        assertEquals("open1", request.getString("openid"));
        assertEquals("1.0", request.getString("version"));
        // Only ids 100 to 109 are reported: the last two tasks were dropped at the cap, which the
        // empty report queue after waitIdle confirms.
        for (int i = 0; i < 10; i++) {
            assertEquals(String.valueOf(100 + i), report("signal").getString("taskid"));
        }
        waitIdle();
        assertNull(server.reports.poll());
        assertEquals("127.0.0.1", manager.localIp4);
    }

    @Test
    public void serverErrorIsRetriedUntilDiscardedAndBadReplyFails() throws Exception {
        // One failed config response is retried, so init still succeeds and the server saw two
        // requests.
        server.failConfig(1);
        runTasks("[]");
        assertEquals("0", report("init").getString("event_code"));
        assertEquals(2, server.configRequests.size());

        // A reply that is not JSON fails parsing after a single request, 3 in all, with no retry.
        runTasks("not json");
        assertEquals(ErrorCode.ERROR_DATA_INIT_PARSE.getKeyStr(), report("init").getString("event_code"));
        assertEquals(3, server.configRequests.size());

        // With every response failing, init gives up after three attempts: 3 plus 3 makes 6
        // requests, reported as ERROR_HTTP_RESP_NULL.
        server.failConfig(10);
        runTasks("[]");
        assertEquals(ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr(), report("init").getString("event_code"));
        assertEquals(6, server.configRequests.size());
    }

    @Test
    public void autoDnsStoresTheResolverAndIpv6AddressesAndIndexOneRunsNext() throws Exception {
        runTasks("[]");
        report("init");
        manager.localDns4 = "";
        manager.randomUrl = "0f0e-probe.dnsprobe.example";
        // Index -1 appends to the queue, while index 1 puts task 8 right after the head, so 8
        // reports before 7.
        manager.addTaskList(-1, new AutoDnsTask("dns", 1, "dns", new HashMap<String, String>()));
        HashMap<String, String> msg = new HashMap<>();
        msg.put("type", "signal");
        msg.put("signal", "hello");
        manager.addTaskList(-1, new SignalPipeTask("signal", 7, "signal", msg));
        manager.addTaskList(1, new SignalPipeTask("signal", 8, "signal", msg));
        assertEquals("8", report("signal").getString("taskid"));
        assertEquals("7", report("signal").getString("taskid"));
        // The empty localDns4 is filled with the resolver address the cloud reports, loopback
        // here.
        assertEquals("127.0.0.1", manager.localDns4);

        // A known IPv6 address is replaced by the one the cloud sees.
        manager.localIp6 = "2001:db8::5";
        manager.addTaskList(-1, new AutoDnsTask("dns", 2, "dns", new HashMap<String, String>()));
        waitIdle();
        // The expected value is the long textual form of the IPv6 loopback address.
        assertEquals("0:0:0:0:0:0:0:1", manager.localIp6);
    }
}
