/*
 * Reachability probe. probe calls InetAddress.isReachable count times with a MAX_SOCKTIME timeout
 * and times each call, then derives the loss and the average of the attempts that succeeded.
 */
package com.tencent.gcloud.transceivertool.command.DetectNet;

import com.tencent.gcloud.transceivertool.constant.ConfigConsts;

import java.net.InetAddress;
import java.util.HashMap;

/**
 * Echo probe of a host (msg: url, count): every reply time in ms, or -1 when lost, then the loss
 * count and the average of the replies.
 */
public class PingTask extends HostProbeTask {

    public PingTask(String a_name, long a_taskid, String a_type, HashMap<String, String> a_msg) {
        super(a_name, a_taskid, a_type, a_msg, "ping_result", "ping_loss", "ping_avg");
    }

    @Override
    protected void probe(String ip) throws Exception {
        // checkProbeParams has put count in 1..PROBE_MAX_TIMES, so the loop runs at least once.
        int count = Integer.valueOf(data.get("count"));
        InetAddress address = InetAddress.getByName(ip);
        StringBuilder times = new StringBuilder();
        int loss = 0;
        long total = 0;
        for (int i = 0; i < count; i++) {
            long begin = System.currentTimeMillis();
            boolean reached = address.isReachable(ConfigConsts.MAX_SOCKTIME);
            long cost = System.currentTimeMillis() - begin;
            if (reached) {
                total += cost;
            } else {
                loss++;
            }
            // The separator comes before every entry but the first, giving for example "21;-1;19".
            times.append(i == 0 ? "" : ";").append(reached ? cost : -1);
        }
        result.put("ping_result", times.toString());
        result.put("ping_loss", String.valueOf(loss));
        // Averages replies only. With times 21, lost and 19, the loss is 1 and the average is 40 /
        // 2 = 20. When every probe is lost the average is -1, which avoids dividing by zero.
        result.put("ping_avg", String.valueOf(loss < count ? total / (count - loss) : -1));
    }

    @Override
    protected boolean checkProbeParams() {
        defaultCount("count", ConfigConsts.PROBE_MAX_TIMES, ConfigConsts.PROBE_DEFAULT_TIMES);
        return true;
    }
}
