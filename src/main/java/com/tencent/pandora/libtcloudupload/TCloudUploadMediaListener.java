/*
 * Does the same relay as TCloudUploadListener for general media uploads, keyed by the session id
 * given at construction. It reports a truncated whole percent and, on success, a JSON-style string
 * holding mediaId and mediaURL.
 */
package com.tencent.pandora.libtcloudupload;

import com.tencent.pandora.libtcloudupload.videoupload.TXUGCPublishTypeDef;

public class TCloudUploadMediaListener implements TXUGCPublishTypeDef.ITXMediaPublishListener{
    private int m_nSessionId = 0;

    public TCloudUploadMediaListener(int nSessionId) {
        m_nSessionId = nSessionId;
    }

    @Override
    public void onMediaPublishProgress(long uploadBytes, long totalBytes) {
        // Truncating percent, e.g. 3 of 7 bytes gives 300/7 = 42; a totalBytes of 0 throws
        // ArithmeticException.
        TCloudUpload.OnProgress(m_nSessionId,(int)((uploadBytes * 100) / totalBytes));
    }

    @Override
    public void onMediaPublishComplete(TXUGCPublishTypeDef.TXMediaPublishResult result) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"retCode\":").append("\"").append(result.retCode);
        sb.append("\"");
        sb.append(",\"descMsg\":").append("\"").append(result.descMsg);
        sb.append("\"");
        sb.append(",\"mediaId\":").append("\"").append(result.mediaId);
        sb.append("\"");
        sb.append(",\"mediaURL\":").append("\"").append(result.mediaURL);
        sb.append("\"");
        // The media tag lets the receiver tell these results apart from video results, which carry
        // video.
        sb.append(",\"mediaType\":").append("\"media\"");
        sb.append("}");
        String strInfo = sb.toString();
        // Only a retCode of 0 sends the built string; otherwise descMsg alone is sent.
        TCloudUpload.OnPublishComplete(m_nSessionId,result.retCode,( result.retCode == 0 ?strInfo : result.descMsg));
    }
}
