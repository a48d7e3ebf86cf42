/*
 * Gives a new, empty Builder for stop settings on each build() call.
 */
package com.tencent.turingsmi.sdk;

public class StopConfig {

    public static Builder build() {
        return new Builder();
    }

    public static final class Builder {
    }
}
