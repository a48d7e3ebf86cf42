/*
 * Fluent builder of capture settings read by MasterManager and TuringUtil. Defaults are training
 * usage and single-finger gestures; uniqueId and the monitored activity start null and scenes
 * starts at 0.
 */
package com.tencent.turingsmi.sdk;

import android.app.Activity;
import android.view.View;

public class StartConfig {

    /**
     * Despite the name, returns a fresh Builder to call the setters on.
     */
    public static Builder build() {
        return new Builder();
    }

    public static final class Builder {

        private String uniqueId;

        private int scenes;

        /**
         * Used by initRequest when the caller sets nothing, giving usage 0.
         */
        private DataUsageType dataUsageType = DataUsageType.DATA_USAGE_TYPE_TRAIN;

        private GestureType gestureType = GestureType.GESTURETYPE_SINGLE;

        private Activity monitorActivity;

        private View monitorView;

        /**
         * Setters return this, so calls chain, e.g. build().setUniqueId(id).setScenes(2).
         */
        public Builder setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        /**
         * Sent as its decimal string in the "scene" feature.
         */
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
            // A null value is kept, and getCmdId then treats it as single.
            return this;
        }

        public Builder setMonitorActivity(Activity activity) {
            this.monitorActivity = activity;
            return this;
        }

        public Builder setMonitorView(View view) {
            this.monitorView = view;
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

        public Activity getMonitorActivity() {
            return monitorActivity;
        }
    }
}
