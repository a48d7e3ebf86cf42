/*
 * Start and end times in ms for one video segment; toJsonObject writes them under the keys start
 * and end.
 */
package com.tencent.pandora.srp.sdk;

import org.json.JSONObject;

/**
 * A segment of a video, in ms.
 */
public class Timestamp {
    public long startTime;
    public long endTime;

    public Timestamp() {
    }

    public Timestamp(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public JSONObject toJsonObject() throws Exception {
        JSONObject object = new JSONObject();
        object.put("start", startTime);
        object.put("end", endTime);
        return object;
    }
}
