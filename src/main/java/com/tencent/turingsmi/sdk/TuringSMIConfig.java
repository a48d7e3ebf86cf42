/*
 * Holds SDK settings set by chained setters: by default the test server is off, with at most 3
 * samples per time and 50 per day.
 */
package com.tencent.turingsmi.sdk;

public class TuringSMIConfig {

    private boolean testServer;

    private int maxSamplesLimitPerTime = 3;

    private int maxSamplesLimitDaily = 50;

    /**
     * Each setter returns this so calls chain. Values are stored unchecked, so zero or negative
     * limits are kept as given.
     */
    public TuringSMIConfig setTestServer(boolean testServer) {
        this.testServer = testServer;
        return this;
    }

    public TuringSMIConfig setMaxSamplesLimitPerTime(int limit) {
        maxSamplesLimitPerTime = limit;
        return this;
    }

    public TuringSMIConfig setMaxSamplesLimitDaily(int limit) {
        maxSamplesLimitDaily = limit;
        return this;
    }

    public boolean isTestServer() {
        return testServer;
    }

    public int getMaxSamplesLimitPerTime() {
        return maxSamplesLimitPerTime;
    }

    public int getMaxSamplesLimitDaily() {
        return maxSamplesLimitDaily;
    }
}
