/*
 * Builds the JSON body of the cloud task query from the session identity and network state, which
 * are fixed at construction.
 */
package com.tencent.gcloud.transceivertool.json;

import org.json.JSONObject;

public class CCTaskReq {
    private String openid;
    private String version;
    private String netprottype;
    private String netaccesstype;
    private String appid;

    public CCTaskReq(String openid, String version, String netprottype, String netaccesstype, String appid) {
        this.openid = openid;
        this.version = version;
        this.netprottype = netprottype;
        this.netaccesstype = netaccesstype;
        this.appid = appid;
    }

    /**
     * Returns null instead of throwing when building the JSON fails. A field passed as null leaves
     * its key out, because JSONObject.put with null removes the mapping.
     */
    public String generatePostParam() {
        try {
            JSONObject req = new JSONObject();
            req.put("openid", openid);
            req.put("version", version);
            req.put("netprottype", netprottype);
            req.put("netaccesstype", netaccesstype);
            req.put("appid", appid);
            return req.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
