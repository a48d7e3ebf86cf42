/*
 * Notified with visibility and height when NativeManager sees visibility flip.
 */
package com.tencent.grobot.nb.modules;

public interface KeyBoardListener {

    void onKeyBoardEvent(boolean visible, int keyboardHeight);
}
