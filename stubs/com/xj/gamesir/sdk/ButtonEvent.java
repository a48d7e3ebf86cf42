// Stand-in for the GameSir gamepad SDK: a button press or release.
package com.xj.gamesir.sdk;

public class ButtonEvent {
    private final int action;
    private final int keyCode;

    public ButtonEvent(int action, int keyCode) {
        this.action = action;
        this.keyCode = keyCode;
    }

    public int getAction() {
        return action;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
