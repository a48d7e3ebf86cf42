// Stand-in for the cloud upload client's parameter, result and listener types.
package com.tencent.pandora.libtcloudupload.videoupload;

public class TXUGCPublishTypeDef {
    public static class TXPublishParam {
        public String signature;
        public String videoPath;
        public String coverPath;
        /**
         * Never read in this stub, unlike the SDK, where enableResume resumes a broken upload and
         * enableHttps uploads over HTTPS.
         */
        public boolean enableResume;
        public boolean enableHttps;
        public String fileName;
    }

    public static class TXMediaPublishParam {
        public String signature;
        public String mediaPath;
        public boolean enableResume;
        public boolean enableHttps;
        public String fileName;
    }

    public static class TXPublishResult {
        public int retCode;
        public String descMsg;
        public String videoId;
        public String videoURL;
        public String coverURL;
    }

    public static class TXMediaPublishResult {
        public int retCode;
        public String descMsg;
        public String mediaId;
        public String mediaURL;
    }

    public interface ITXVideoPublishListener {
        void onPublishProgress(long uploadBytes, long totalBytes);

        void onPublishComplete(TXPublishResult result);
    }

    public interface ITXMediaPublishListener {
        void onMediaPublishProgress(long uploadBytes, long totalBytes);

        void onMediaPublishComplete(TXMediaPublishResult result);
    }
}
