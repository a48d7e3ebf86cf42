/*
 * Shared setup for transceiver tests: a TransceiverCloudServer on loopback answers config queries
 * and collects reports, ConfigConsts is pointed at it, and fields of the TransceiverManager
 * singleton are reset before each test. Subclasses call runTasks to give the server a JSON task
 * array and start init, then call report to take the server's reports one type at a time.
 * stopServer waits for the task queue to drain first, so no task posts to a server that has
 * already stopped.
 */
package com.tencent.gcloud.transceivertool;

import static org.junit.Assert.assertNotNull;

import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.server.TransceiverCloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** Starts the replacement cloud on loopback and runs the SDK the way the game does. */
public abstract class TransceiverTestBase {
    protected TransceiverCloudServer server;
    /**
     * The manager is a singleton, so values set by an earlier test stay on it; startServer resets
     * the fields these tests depend on.
     */
    protected final TransceiverManager manager = TransceiverManager.getInstance();

    @Before
    public void startServer() throws Exception {
        server = new TransceiverCloudServer().start();
        // Both the main endpoints and the IPv6 lookup go to the local server, so no test reaches a
        // public host for them.
        ConfigConsts.setBaseUrl(server.url(""));
        ConfigConsts.RELEASE_V6IP_HOST_URL = server.v6Url("/v6ip");
        manager.randomUrl = null;
        manager.signalPipeCallback = null;
        // Marks the resolver as known, so AutoInitTask does not look up the probe name in real DNS.
        manager.localDns4 = "127.0.0.1";
    }

    @After
    public void stopServer() throws Exception {
        waitIdle();
        server.stop();
    }

    protected void runTasks(String taskArray) {
        server.setTasks(taskArray);
        // Resetting lastQueryTaskCloudTime to 0 makes every runTasks look as if no query was made
        // yet, so repeated calls in one test each reach the server, as the retry counts show.
        manager.lastQueryTaskCloudTime = 0;
        manager.init(RuntimeEnvironment.getApplication(), "app1", "open1", "1.0");
    }

    /** The data of the next report of this type (reports of other types are skipped). */
    protected JSONObject report(String type) throws Exception {
        while (true) {
            // Waits up to 20 seconds for each report and fails with the type named if none
            // arrives; reports of other types are taken off the queue and lost.
            String body = server.reports.poll(20, TimeUnit.SECONDS);
            assertNotNull("no report of type " + type, body);
            JSONObject json = new JSONObject(body);
            if (json.getString("type").equals(type)) {
                return json.getJSONObject("data");
            }
        }
    }

    protected void waitIdle() throws InterruptedException {
        // Polls the queue size for up to 30 seconds and returns without failing at the deadline.
        long end = System.currentTimeMillis() + 30000;
        while (manager.getTaskListSize() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * For example task("ping", 1, ",\"url\":\"x\"") gives
     * {"name":"ping","taskid":1,"msg":{"type":"ping","url":"x"}}; msg must be empty or start with
     * a comma because it follows the type field.
     */
    protected static String task(String name, long id, String msg) {
        return String.format("{\"name\":\"%s\",\"taskid\":%d,\"msg\":{\"type\":\"%s\"%s}}", name, id, name, msg);
    }
}
