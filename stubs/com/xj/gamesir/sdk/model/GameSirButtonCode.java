// Stand-in for the GameSir gamepad SDK: names of the gamepad's key codes.
package com.xj.gamesir.sdk.model;

import android.view.KeyEvent;

public class GameSirButtonCode {
    public static String getKeyCodeStr(int keyCode) {
        return KeyEvent.keyCodeToString(keyCode);
    }
}
