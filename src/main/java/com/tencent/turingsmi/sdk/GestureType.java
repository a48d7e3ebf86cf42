/*
 * Gesture mode; MULTI selects the multi-finger command id, any other value the single one.
 */
package com.tencent.turingsmi.sdk;

public enum GestureType {
    GESTURETYPE_SINGLE,
    GESTURETYPE_MULTI
}
