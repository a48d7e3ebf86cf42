/*
 * Result of an upload: an integer code and an IdentifyResult holding an id, a confidence value and
 * extra text, all fixed at construction.
 */
package com.tencent.turingsmi.sdk;

public class UploadResult {

    private final int code;

    private final IdentifyResult identifyResult;

    /**
     * identifyResult may be null; the constructor stores whatever it is given.
     */
    public UploadResult(int code, IdentifyResult identifyResult) {
        this.code = code;
        this.identifyResult = identifyResult;
    }

    public int getCode() {
        return code;
    }

    public IdentifyResult getIdentifyResult() {
        return identifyResult;
    }

    /**
     * Its fields are set once by the constructor and only read afterwards.
     */
    public static class IdentifyResult {

        private final String identifyId;

        private final float confidence;

        private final String extra;

        public IdentifyResult(String identifyId, float confidence, String extra) {
            this.identifyId = identifyId;
            this.confidence = confidence;
            this.extra = extra;
        }

        public String getIdentifyId() {
            return identifyId;
        }

        public float getConfidence() {
            return confidence;
        }

        public String getExtra() {
            return extra;
        }
    }
}
