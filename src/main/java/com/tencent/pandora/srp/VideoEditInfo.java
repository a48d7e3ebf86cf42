/*
 * Parses an edit request from JSON into public fields. Speed, background music path, header and
 * tail are copied only when present, while timestamps is required and each element needs start and
 * end longs. Any parse error is logged and stops parsing, keeping the fields set so far.
 */
package com.tencent.pandora.srp;

import com.tencent.pandora.srp.sdk.Timestamp;
import com.tencent.pandora.srp.util.log.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoEditInfo {
  public float speed;
  public Timestamp[] tss;
  public String bgmFilePath;
  public String header;
  public String tail;

  public void fromJson(JSONObject obj) {
    try {

      if (obj.has("speed")) {
        speed = (float) obj.getDouble("speed");
      }
      if (obj.has("bgmFilePath")) {
        bgmFilePath = obj.getString("bgmFilePath");
      }
      if (obj.has("header")) {
        header = obj.getString("header");
      }
      if (obj.has("tail")) {
        tail = obj.getString("tail");
      }
      JSONArray tss;
      tss = obj.getJSONArray("timestamps");
      // The array is replaced before filling, so a failure midway leaves the later slots null.
      this.tss = new Timestamp[tss.length()];
      for (int i = 0; i < tss.length(); i++) {
        this.tss[i] = new Timestamp();
        this.tss[i].startTime = tss.getJSONObject(i).getLong("start");
        this.tss[i].endTime = tss.getJSONObject(i).getLong("end");
      }
    } catch (Exception e) {
      LogUtil.e(VideoEditInfo.class.getSimpleName(), e.getMessage());
    }
  }
}
