/*
 * A notification carrying an event code and its payload arguments.
 */
package com.tencent.pandora.srp.event;

public class Event {
    public enum EventRank {
        NORMAL,
        HIGH
    }

    public int what;
    public Object[] params;
}
