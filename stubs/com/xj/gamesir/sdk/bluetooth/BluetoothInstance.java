// Stand-in for the GameSir gamepad SDK: the gamepad's Bluetooth link, reported to the listener as state events.
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.xj.gamesir.sdk.IGameSirEventListener;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.StateEvent;

public class BluetoothInstance {
    private static final int STATE_CONNECTED = 11;
    private static final int STATE_DISCONNECTED = 12;
    private static final int STATE_BLUETOOTH_OFF = 14;

    private static BluetoothInstance instance;
    private IGameSirEventListener listener;

    public static synchronized BluetoothInstance getInstance() {
        if (instance == null) {
            instance = new BluetoothInstance();
        }
        return instance;
    }

    public synchronized void setListener(IGameSirEventListener listener) {
        this.listener = listener;
    }

    public synchronized void removeListener(IGameSirEventListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public boolean autoConnectToBLE(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            sendState(STATE_BLUETOOTH_OFF);
            return false;
        }
        InputInterceptor.gamesirBLEConnected = true;
        sendState(STATE_CONNECTED);
        return true;
    }

    public void disConnectBLE(Context context) {
        InputInterceptor.gamesirBLEConnected = false;
        sendState(STATE_DISCONNECTED);
    }

    private synchronized void sendState(int state) {
        LogUtil.d(GamesirUtil.LOGTAG, "state " + state);
        if (listener != null) {
            listener.onGamesirStateEvent(new StateEvent(state));
        }
    }
}
