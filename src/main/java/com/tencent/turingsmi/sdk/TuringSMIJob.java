/*
 * Wraps the TuringSMIConfig that the engine reads through getTSConfig for server choice and sample
 * limits, and build rejects a null config. The job keeps the Builder itself rather than a copy, so
 * later setTuringSMIConfig calls on that builder change what getTSConfig returns.
 */
package com.tencent.turingsmi.sdk;

public class TuringSMIJob {

    private Builder mBuilder;

    private TuringSMIJob(Builder builder) {
        mBuilder = builder;
    }

    public Builder getBuilder() {
        return mBuilder;
    }

    public TuringSMIConfig getTSConfig() {
        if (getBuilder() != null) {
            return getBuilder().mTsConfig;
        }
        return null;
    }

    public static final class Builder {

        private TuringSMIConfig mTsConfig;

        public final Builder setTuringSMIConfig(final TuringSMIConfig configs) {
            mTsConfig = configs;
            return this;
        }

        public final TuringSMIJob build() {
            if (mTsConfig == null) {
                throw new IllegalArgumentException("You're trying to build a TuringSMIJob with no TuringShieldConfigs, "
                        + "this is not allowed.");
            }
            return new TuringSMIJob(this);
        }
    }
}
