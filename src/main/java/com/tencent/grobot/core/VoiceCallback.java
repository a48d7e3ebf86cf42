/*
 * Receives recognized speech text with an error code, and generic typed results.
 */
package com.tencent.grobot.core;

public interface VoiceCallback {

    void onSpeechToText(int errCode, String result);

    void onResult(int resultType, String data, Object... resultParams);
}
