/*
 * Checks NetUtil's network helpers inside Robolectric. The network state label follows whichever
 * NetworkInfo the shadow ConnectivityManager reports as active, and the protocol and local DNS
 * helpers work on the host. The UDP and TCP probes talk to a TransceiverCloudServer on loopback
 * that queues every payload it receives. Failed TCP probes, to a closed port or an unresolvable
 * host, return a single "0" entry, and repeated failures must not leave file descriptors open.
 */
package com.tencent.gcloud.transceivertool.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.tencent.gcloud.transceivertool.server.TransceiverCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {

    /**
     * Makes a shadow NetworkInfo, marked available, whose detailed state agrees with the coarse
     * state; only CONNECTED and DISCONNECTED are needed.
     */
    private static NetworkInfo info(int type, int subType, NetworkInfo.State state) {
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        return ShadowNetworkInfo.newInstance(detailed, type, subType, true, state);
    }

    @Test
    public void networkStateFollowsTheActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        cm.setActiveNetworkInfo(wifi);
        assertEquals("WIFI", NetUtil.getNetworkState(context));

        NetworkInfo lte = info(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.State.CONNECTED);
        // Wi-Fi is marked disconnected as well as the active network being switched, so the result
        // cannot come from a still-connected Wi-Fi entry; an LTE subtype is expected to map to 4G.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.DISCONNECTED));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, lte);
        cm.setActiveNetworkInfo(lte);
        assertEquals("4G", NetUtil.getNetworkState(context));

        cm.setActiveNetworkInfo(null);
        assertEquals("NONE", NetUtil.getNetworkState(context));
    }

    @Test
    public void protocolResolverAndSocketProbesOnLoopback() throws Exception {
        String protocol = NetUtil.getNetworkProtocol();
        // The host may or may not have IPv6, so either label is accepted, and the message shows
        // the actual value on failure.
        assertTrue(protocol, protocol.equals("INET4") || protocol.equals("INET46"));
        assertTrue(NetUtil.getIPByLocalDns("localhost").contains("127.0.0.1"));

        TransceiverCloudServer server = new TransceiverCloudServer().start();
        try {
            // With a count of 2 each probe is expected to return three entries; the server's queue
            // then holds the bytes it actually received, polled with a five-second limit.
            ArrayList<String> udp = NetUtil.sendUDPClient("127.0.0.1", String.valueOf(server.udpPort()), 2, "*#9527#414243");
            assertEquals(3, udp.size());
            assertArrayEquals("ABC".getBytes(), server.echoed.poll(5, TimeUnit.SECONDS));
            // Cleared so the TCP check below cannot pick up a leftover UDP payload.
            server.echoed.clear();
            ArrayList<String> tcp = NetUtil.sendTCPClient("127.0.0.1", String.valueOf(server.tcpPort()), 2, "hello");
            assertEquals(3, tcp.size());
            assertArrayEquals("hello".getBytes(), server.echoed.poll(5, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
        int closedPort;
        // Binding port 0 gets a free port from the OS, and closing the socket at once leaves it
        // with no listener, so the probe meets a refused connection.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertEquals(Arrays.asList("0"), NetUtil.sendTCPClient("127.0.0.1", String.valueOf(closedPort), 2, "hello"));
    }

    @Test
    public void tcpProbeToAnUnknownHostLeavesNoSocketOpen() {
        // Counts this process's open descriptors through /proc/self/fd, which needs a Linux host.
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            // Names under .invalid never resolve, so each probe fails before connecting.
            assertEquals(Arrays.asList("0"), NetUtil.sendTCPClient("no-such-host.invalid", "80", 2, "hello"));
        }
        // Twenty failed probes may add fewer than ten descriptors, which tolerates unrelated files
        // opened meanwhile but not one socket left behind per probe.
        int opened = new File("/proc/self/fd").list().length - before;
        assertTrue("descriptors left open: " + opened, opened < 10);
    }
}
