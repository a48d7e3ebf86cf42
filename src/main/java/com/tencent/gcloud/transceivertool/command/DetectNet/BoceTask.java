/*
 * Socket probe task. After HostProbeTask resolves the host, probe sends the configured number of
 * UDP or TCP probes through NetUtil and splits the returned list into the setup time and the
 * per-probe entries.
 */
package com.tencent.gcloud.transceivertool.command.DetectNet;

import android.text.TextUtils;

import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * UDP or TCP probe of a host port (msg: url, port, protocol, probeTimes, content): the setup time,
 * then "send ms;receive ms" per probe, joined with "|" ("0;0" when a probe got no reply).
 */
public class BoceTask extends HostProbeTask {

    public BoceTask(String a_name, long a_taskid, String a_type, HashMap<String, String> a_msg) {
        super(a_name, a_taskid, a_type, a_msg, "protocol", "connect_time", "probe_result");
    }

    @Override
    protected void probe(String ip) throws Exception {
        // checkProbeParams has already forced this value into 1..PROBE_MAX_TIMES, so it parses
        // here.
        int probeTimes = Integer.valueOf(data.get("probeTimes"));
        String protocol = data.get("protocol");
        ArrayList<String> probe;
        // Anything but "udp" takes the TCP branch; checkProbeParams admits only udp or tcp, in any
        // letter case.
        if (protocol.compareToIgnoreCase("udp") == 0) {
            probe = NetUtil.sendUDPClient(ip, data.get("port"), probeTimes, data.get("content"));
        } else {
            probe = NetUtil.sendTCPClient(ip, data.get("port"), probeTimes, data.get("content"));
        }
        result.put("protocol", protocol);
        // Index 0 holds the setup time and the rest are probe entries. For example, ["12", "3;8",
        // "0;0"] gives connect_time "12" and probe_result "3;8|0;0".
        result.put("connect_time", probe.get(0));
        result.put("probe_result", TextUtils.join("|", probe.subList(1, probe.size())));
    }

    @Override
    protected boolean checkProbeParams() {
        if (data.get("protocol") == null || (data.get("protocol").compareToIgnoreCase("udp") != 0 && data.get("protocol").compareToIgnoreCase("tcp") != 0))
            return false;
        try {
            // A missing or non-numeric port throws here and is caught as invalid.
            int port = Integer.valueOf(data.get("port"));
            if (port < 1 || port > 65535)
                return false;
        } catch (Exception e) {
            return false;
        }
        defaultCount("probeTimes", ConfigConsts.PROBE_MAX_TIMES, ConfigConsts.PROBE_DEFAULT_TIMES);
        if (data.get("content") == null)
            data.put("content", "");
        return true;
    }
}
