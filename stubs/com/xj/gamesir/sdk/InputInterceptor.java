// Stand-in for the GameSir gamepad SDK: turns gamepad key and joystick events into the listener's button and axis events.
package com.xj.gamesir.sdk;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.model.TouchMode;

public class InputInterceptor {
    public static volatile boolean gamesirBLEConnected;

    private final IGameSirEventListener listener;
    private boolean active;

    public static void SetDebug(boolean debug) {
        LogUtil.debug = debug;
    }

    public InputInterceptor(Context context, IGameSirEventListener listener) {
        this.listener = listener;
        BluetoothInstance.getInstance().setListener(listener);
    }

    public void onResume() {
        active = true;
    }

    public void onDestroy() {
        active = false;
        BluetoothInstance.getInstance().removeListener(listener);
    }

    public void SetTouchMode(TouchMode mode) {
        LogUtil.d(GamesirUtil.LOGTAG, "touch mode " + mode);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean gamepad = (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || KeyEvent.isGamepadButton(event.getKeyCode());
        if (!active || !gamepad) {
            return false;
        }
        listener.onGamesirButtonEvent(new ButtonEvent(event.getAction(), event.getKeyCode()));
        return true;
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (!active || (event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || event.getAction() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        listener.onGamesirAxisEvent(new AxisEvent(event.getAxisValue(MotionEvent.AXIS_X),
                event.getAxisValue(MotionEvent.AXIS_Y), event.getAxisValue(MotionEvent.AXIS_Z),
                event.getAxisValue(MotionEvent.AXIS_RZ)));
        return true;
    }
}
