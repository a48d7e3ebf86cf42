/*
 * Forwards GameSir controller input to Unity. Button presses, stick axes and connection states
 * each become a UnitySendMessage call to the "UnityPlayerReceiver" object, with a comma-separated
 * text payload. Composite buttons, touches and mouse events are only logged. The class keeps no
 * state between callbacks, so each event is handled on its own.
 */
package com.tencent.YiRen.gamesir;

import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.xj.gamesir.sdk.AxisEvent;
import com.xj.gamesir.sdk.ButtonEvent;
import com.xj.gamesir.sdk.CompositeButtonEvent;
import com.xj.gamesir.sdk.IGameSirEventListener;
import com.xj.gamesir.sdk.MouseEvent;
import com.xj.gamesir.sdk.StateEvent;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.model.GameSirButtonCode;

/**
 * GameSirEventListener简单的绑定Gamesir控制器输入事件,将按键、摇杆和状态信息发送给Unity中
 */
public class GameSirEventListener implements IGameSirEventListener {

    @Override
    public void onGamesirButtonEvent(ButtonEvent buttonEvent) {
        // The event is sent to Unity before it is logged.
        handlerButtonEvent(buttonEvent);
        LogUtil.i("onGamesirButtonEvent", "Button: action=" + buttonEvent.getAction() + ", key:" + GameSirButtonCode.getKeyCodeStr(buttonEvent.getKeyCode()));
    }

    @Override
    public void onGamesirCompositeButtonEvent(CompositeButtonEvent compositeButtonEvent) {
        LogUtil.o("onGamesirCompositeButtonEvent action:" + compositeButtonEvent.getAction() + ",name:" + compositeButtonEvent.getCompositeName());
    }

    @Override
    public void onGamesirAxisEvent(AxisEvent axisEvent) {
        float Lx = axisEvent.getLeft3DX();
        float Ly = axisEvent.getLeft3DY();
        // The right stick is read from the Z and RZ axes, not from a second X/Y pair.
        float Rx = axisEvent.getRight3DZ();
        float Ry = axisEvent.getRight3DRZ();
        LogUtil.i("onGamesirAxisEvent ", "Lx:" + Lx + ",Ly:" + Ly + ", Rx:" + Rx + ", Ry:" + Ry);
        // The payload is always in the order Lx,Ly,Rx,Ry, for example "0.5,-1.0,0.0,0.0", so the
        // Unity receiver must split on commas in that order.
        UnityPlayer.UnitySendMessage("UnityPlayerReceiver", "OnAxisEvent",
                Lx + "," + Ly + "," + Rx + "," + Ry);
    }

    @Override
    public void onGamesirTouch(int x, int y) {
        LogUtil.i("gamesir", "onGamesirTouch x:" + x + ";onGamesirTouch  y:" + y);
    }

    @Override
    public void onGamesirStateEvent(StateEvent stateEvent) {
        int state = stateEvent.getState();
        switch (state) {
            case 13: // 该设备不支持GCM
                LogUtil.d(GamesirUtil.LOGTAG, "该设备不支持GCM");
                break;
            case 11:// GCM 成功连接
                LogUtil.d(GamesirUtil.LOGTAG, "GCM 成功连接");
                break;
            case 12:// GCM 断开连接
                LogUtil.d(GamesirUtil.LOGTAG, "GCM 断开连接");
                break;
            case 7:// HID 成功连接
                LogUtil.d(GamesirUtil.LOGTAG, "HID 成功连接");
                break;
            case 8:// HID 断开连接
                LogUtil.d(GamesirUtil.LOGTAG, "HID 断开连接");
                break;
            case 9:// SPP 成功连接
                LogUtil.d(GamesirUtil.LOGTAG, "SPP 成功连接");
                break;
            case 10:// SPP 断开连接
                LogUtil.d(GamesirUtil.LOGTAG, "SPP 断开连接");
                break;
            case 2:// 搜索GCM设备结束
                LogUtil.d(GamesirUtil.LOGTAG, "搜索GCM设备结束");
                break;
            case 14:// 蓝牙未开启
                LogUtil.d(GamesirUtil.LOGTAG, "蓝牙未开启");
                break;
            default:
                break;
        }
        // Every state code is sent, including codes that the switch does not list. The default
        // case only skips the log line. The payload is the decimal code, so a GCM connect sends
        // "11".
        UnityPlayer.UnitySendMessage("UnityPlayerReceiver", "OnGameSirStateEvent", "" + state);
    }

    @Override
    public void onGamesirMouseEvent(MouseEvent mouseEvent) {
        LogUtil.i("onGamesirMouseEvent", "Wheel " + mouseEvent.getWheel() + " mouse_x " + mouseEvent.getX() + " mouse_y " + mouseEvent.getY());
    }

    private void handlerButtonEvent(ButtonEvent buttonEvent) {
        int keycode = buttonEvent.getKeyCode();
        int action = buttonEvent.getAction();
        // Only ACTION_DOWN counts as pressed. ACTION_UP and any other action are reported the same
        // way.
        boolean isPressDown = action == KeyEvent.ACTION_DOWN ? true : false;
        // The payload is the key code plus 1 for down or 2 for anything else, so key code 5 sends
        // "5,1" on press and "5,2" on release.
        UnityPlayer.UnitySendMessage("UnityPlayerReceiver", "OnButtonEvent", keycode + "," + (isPressDown ? 1 : 2));
    }

    /**
     * Turns an action into an arrow symbol for display. Any action other than down or up gives "no
     * action" instead of an empty string.
     */
    public String getActionStr(int action) {
        String ret = "";
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                ret = " ↓ ";
                break;
            case KeyEvent.ACTION_UP:
                ret = " ↑ ";
                break;
            default:
                ret = "no action";
                break;
        }
        return ret;
    }
}
