/*
 * Process-wide singleton that holds one keyboard listener and forwards keyboard visibility flips
 * to it, remembering the last delivered state so repeated reports are dropped.
 */
package com.tencent.grobot.nb;

import com.tencent.grobot.nb.modules.KeyBoardListener;

public class NativeManager {

    private static volatile NativeManager instance = null;
    private KeyBoardListener keyBoardListener;
    private boolean keyBoardShow = false;

    public static synchronized NativeManager getInstance() {
        if (instance == null) {
            instance = new NativeManager();
        }
        return instance;
    }

    public void setKeyBoardListener(KeyBoardListener listener) {
        keyBoardListener = listener;
    }

    public void releaseKeyBoardListener() {
        keyBoardListener = null;
        // Resetting to hidden means a newly registered listener hears the next report that the
        // keyboard is shown.
        keyBoardShow = false;
    }

    /**
     * Every layout pass reports the state; the listener hears only the changes.
     */
    public void onKeyBoardShow(boolean show, int height) {
        // Only a flip of visibility passes: a height change while still shown is not reported, and
        // reports made with no listener leave the stored state unchanged.
        if (keyBoardListener != null && show != keyBoardShow) {
            keyBoardShow = show;
            keyBoardListener.onKeyBoardEvent(show, height);
        }
    }
}
