package com.tencent.pandora.srp.event;

public class Event {
    public enum EventRank {
        NORMAL,
        HIGH
    }

    public EventSource source;
    public int what;
    public EventRank rank;
    public Object[] params;
}
