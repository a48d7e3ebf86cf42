/*
 * Collects upload settings on a Builder returned by build(): a unique id, a scene number, a data
 * usage type and a gesture type (train and single by default), a TuringRequest and a cache flag.
 * Setters return the builder so calls chain, and getters read the same fields back. Nothing is
 * validated, so an unset id and request stay null and scenes stays 0.
 */
package com.tencent.turingsmi.sdk;

import com.tencent.turing.Response;
import com.tencent.turing.TuringRequest;

public class UploadConfig {

    public static Builder build() {
        return new Builder();
    }

    public static final class Builder {

        private String uniqueId;

        private int scenes;

        /**
         * These defaults apply only when the setter is never called; passing null replaces them
         * with null.
         */
        private DataUsageType dataUsageType = DataUsageType.DATA_USAGE_TYPE_TRAIN;

        private GestureType gestureType = GestureType.GESTURETYPE_SINGLE;

        private TuringRequest dataReq;

        /**
         * Stays false until setIsCache is called.
         */
        private boolean isCache;

        public Builder setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public Builder setScenes(int scenes) {
            this.scenes = scenes;
            return this;
        }

        public Builder setDataUsageType(DataUsageType dataUsageType) {
            this.dataUsageType = dataUsageType;
            return this;
        }

        public Builder setGestureType(GestureType gestureType) {
            this.gestureType = gestureType;
            return this;
        }

        public Builder setDataReq(TuringRequest dataReq) {
            this.dataReq = dataReq;
            return this;
        }

        public Builder setIsCache(boolean isCache) {
            this.isCache = isCache;
            return this;
        }

        public String getUniqueId() {
            return uniqueId;
        }

        public int getScenes() {
            return scenes;
        }

        public DataUsageType getDataUsageType() {
            return dataUsageType;
        }

        public GestureType getGestureType() {
            return gestureType;
        }

        public Response getDataReq() {
            return dataReq;
        }

        public boolean isIsCache() {
            return isCache;
        }
    }
}
