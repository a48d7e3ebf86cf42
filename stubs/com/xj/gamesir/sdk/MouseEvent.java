// Stand-in for the GameSir gamepad SDK: a mouse move or wheel turn.
package com.xj.gamesir.sdk;

public class MouseEvent {
    private final int wheel;
    private final int x;
    private final int y;

    public MouseEvent(int wheel, int x, int y) {
        this.wheel = wheel;
        this.x = x;
        this.y = y;
    }

    public int getWheel() {
        return wheel;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
