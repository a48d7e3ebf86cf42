/*
 * Named event source; equality and hash use only the name, so two instances with the same name
 * match each other.
 */
package com.tencent.pandora.srp.event;

public class EventSource {
    public final String name;

    public EventSource(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EventSource && name.equals(((EventSource) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
