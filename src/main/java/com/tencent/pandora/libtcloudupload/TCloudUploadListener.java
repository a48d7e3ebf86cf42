/*
 * Relays one video upload's progress and result to TCloudUpload, tagged with the session id given
 * at construction. Progress becomes a whole percent. On success the result fields are packed into
 * a JSON-style string with mediaType video, and on failure only descMsg is passed on.
 */
package com.tencent.pandora.libtcloudupload;

import com.tencent.pandora.libtcloudupload.videoupload.TXUGCPublishTypeDef;

public class TCloudUploadListener implements TXUGCPublishTypeDef.ITXVideoPublishListener {
    private int m_nSessionId = 0;

    public  TCloudUploadListener(int nSessionId) {
        m_nSessionId = nSessionId;
    }

    @Override
    public void onPublishProgress(long uploadBytes, long totalBytes) {
        // Long division truncates, e.g. 512 of 1024 bytes gives 51200/1024 = 50; a totalBytes of 0
        // throws ArithmeticException.
        TCloudUpload.OnProgress(m_nSessionId,(int)((uploadBytes * 100) / totalBytes));
    }

    @Override
    public void onPublishComplete(TXUGCPublishTypeDef.TXPublishResult result) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Every value, retCode included, is written as a quoted string.
        sb.append("\"retCode\":").append("\"").append(result.retCode);
        sb.append("\"");
        sb.append(",\"descMsg\":").append("\"").append(result.descMsg);
        sb.append("\"");
        sb.append(",\"videoId\":").append("\"").append(result.videoId);
        sb.append("\"");
        sb.append(",\"videoURL\":").append("\"").append(result.videoURL);
        sb.append("\"");
        sb.append(",\"coverURL\":").append("\"").append(result.coverURL);
        sb.append("\"");
        sb.append(",\"mediaType\":").append("\"video\"");
        sb.append("}");
        String strInfo = sb.toString();
        // retCode 0 sends the built string; any other code sends only descMsg.
        TCloudUpload.OnPublishComplete(m_nSessionId,result.retCode,( result.retCode == 0 ?strInfo : result.descMsg));
    }
}
