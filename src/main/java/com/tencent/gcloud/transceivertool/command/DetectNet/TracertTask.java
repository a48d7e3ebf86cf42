/*
 * Hop-limited reachability walk. probe calls isReachable with a rising TTL until the host answers
 * or maxHop is passed, and records each attempt with TRACERT_HOP_TIME as the timeout.
 */
package com.tencent.gcloud.transceivertool.command.DetectNet;

import com.tencent.gcloud.transceivertool.constant.ConfigConsts;

import java.net.InetAddress;
import java.util.HashMap;

/**
 * Route trace to a host (msg: url, maxHop): one probe per TTL from 1, "ttl:*" for a hop that did
 * not reach the host, "ttl:ip:ms" for the one that did, joined with "|".
 */
public class TracertTask extends HostProbeTask {

    public TracertTask(String a_name, long a_taskid, String a_type, HashMap<String, String> a_msg) {
        super(a_name, a_taskid, a_type, a_msg, "tracert_route", "tracert_hops", "tracert_reached");
    }

    @Override
    protected void probe(String ip) throws Exception {
        int maxHop = Integer.valueOf(data.get("maxHop"));
        InetAddress address = InetAddress.getByName(ip);
        StringBuilder route = new StringBuilder();
        boolean reached = false;
        int ttl = 1;
        // ttl is declared outside the loop so its final value can give the hop count. The
        // increment leaves it one past the last TTL tried.
        for (; ttl <= maxHop && !reached; ttl++) {
            long begin = System.currentTimeMillis();
            reached = address.isReachable(null, ttl, ConfigConsts.TRACERT_HOP_TIME);
            long cost = System.currentTimeMillis() - begin;
            route.append(ttl == 1 ? "" : "|").append(reached ? String.format("%d:%s:%d", ttl, ip, cost) : ttl + ":*");
        }
        result.put("tracert_route", route.toString());
        // In that example ttl ends at 4, so tracert_hops is 3. A host never reached with maxHop 30
        // ends at 31, giving 30.
        result.put("tracert_hops", String.valueOf(ttl - 1));
        result.put("tracert_reached", String.valueOf(reached));
    }

    @Override
    protected boolean checkProbeParams() {
        // A missing or out-of-range maxHop falls back to the maximum, TRACERT_MAX_HOP.
        defaultCount("maxHop", ConfigConsts.TRACERT_MAX_HOP, ConfigConsts.TRACERT_MAX_HOP);
        return true;
    }
}
