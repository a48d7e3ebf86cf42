/*
 * Holds the result of a finished recording and turns it into JSON for callers. toJsonObject writes
 * the scalar fields and adds the trueTimeStamp and originalTimeStamp arrays only when
 * trueTimeStamp is set, pairing them by index.
 */
package com.tencent.pandora.srp;

import com.tencent.pandora.srp.sdk.Timestamp;
import com.tencent.pandora.srp.util.log.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 视频录制之后产生出来的信息放到这个结构里
 */
public class VideoInfo {

  public int type;

  //Gallery Video File absolute path
  public String albumVideoPath;

  //Sandbox Video File absolute path
  public String localVideoPath;

  public String md5;

  public String cover;

  public int duration;

  public long size;

  public int videoWidth;

  public int videoHeight;

  public Timestamp[] trueTimeStamp;

  public Timestamp[] originalTimeStamp;

  public String extraJson;

  public JSONObject toJsonObject() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("type", type);
      jsonObject.put("albumVideoPath", albumVideoPath);
      jsonObject.put("localVideoPath", localVideoPath);
      jsonObject.put("md5", md5);
      jsonObject.put("cover", cover);
      jsonObject.put("duration", duration);
      jsonObject.put("size", size);
      jsonObject.put("videoWidth", videoWidth);
      jsonObject.put("videoHeight", videoHeight);

      JSONArray jArrayTrue = new JSONArray();
      JSONArray jArrayOrigin = new JSONArray();
      // originalTimeStamp is read at the same indexes as trueTimeStamp, so both arrays must have
      // the same length.
      if (this.trueTimeStamp != null) {
        for (int i = 0; i < this.trueTimeStamp.length; i++) {
          jArrayTrue.put(this.trueTimeStamp[i].toJsonObject());
          jArrayOrigin.put(this.originalTimeStamp[i].toJsonObject());
        }
        jsonObject.put("trueTimeStamp", jArrayTrue);
        jsonObject.put("originalTimeStamp", jArrayOrigin);
      }
    } catch (Exception e) {
      // A failing put is logged and the object filled so far is still returned; extraJson is not
      // included.
      LogUtil.e(VideoInfo.class.getSimpleName(), e.getMessage());
    }
    return jsonObject;
  }
}
