/*
 * One configured task. name, taskid and the msg object are required, and every msg value is kept
 * in its string form.
 */
package com.tencent.gcloud.transceivertool.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class CCTaskConfigSub {
    public String name;
    public long taskID;
    public HashMap<String, String> msg = new HashMap<String, String>();

    public void parseJson(JSONObject json) throws JSONException {
        name = json.getString("name");
        taskID = json.getLong("taskid");
        JSONObject msgJson = json.getJSONObject("msg");
        Iterator<String> keys = msgJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns non-string values into text, so {"count":5} stores "5".
            msg.put(key, msgJson.optString(key));
        }
    }
}
