// Stand-in for the GameSir gamepad SDK: a connection state change.
package com.xj.gamesir.sdk;

public class StateEvent {
    private final int state;

    public StateEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
