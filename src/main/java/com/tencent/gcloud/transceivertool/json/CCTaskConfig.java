/*
 * Parses the cloud config reply: a required int code, an optional ip, and an optional task array
 * whose elements each become a CCTaskConfigSub.
 */
package com.tencent.gcloud.transceivertool.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CCTaskConfig {
    public int code;
    public String ip = "";
    public List<CCTaskConfigSub> task = new ArrayList<CCTaskConfigSub>();

    public void parseJson(JSONObject json) throws JSONException {
        code = json.getInt("code");
        ip = json.optString("ip");
        JSONArray list = json.optJSONArray("task");
        // A missing task array leaves the list empty. Entries are appended, so calling parseJson
        // twice doubles them.
        for (int i = 0; list != null && i < list.length(); i++) {
            CCTaskConfigSub sub = new CCTaskConfigSub();
            sub.parseJson(list.getJSONObject(i));
            task.add(sub);
        }
    }
}
