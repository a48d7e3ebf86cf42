// Stand-in for the GameSir gamepad SDK: receives the gamepad's events.
package com.xj.gamesir.sdk;

public interface IGameSirEventListener {
    void onGamesirButtonEvent(ButtonEvent buttonEvent);

    void onGamesirCompositeButtonEvent(CompositeButtonEvent compositeButtonEvent);

    void onGamesirAxisEvent(AxisEvent axisEvent);

    void onGamesirTouch(int x, int y);

    void onGamesirStateEvent(StateEvent stateEvent);

    void onGamesirMouseEvent(MouseEvent mouseEvent);
}
