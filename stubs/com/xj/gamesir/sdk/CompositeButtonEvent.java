// Stand-in for the GameSir gamepad SDK: a named button combination.
package com.xj.gamesir.sdk;

public class CompositeButtonEvent {
    private final int action;
    private final String compositeName;

    public CompositeButtonEvent(int action, String compositeName) {
        this.action = action;
        this.compositeName = compositeName;
    }

    public int getAction() {
        return action;
    }

    public String getCompositeName() {
        return compositeName;
    }
}
