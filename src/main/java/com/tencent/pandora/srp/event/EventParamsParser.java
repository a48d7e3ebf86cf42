/*
 * Reads params[index], giving null for null params or an index past the end.
 */
package com.tencent.pandora.srp.event;

public class EventParamsParser {
    public static Object parser(Object[] params, int index) {
        return params != null && index < params.length ? params[index] : null;
    }
}
