/*
 * Records speech by delegating to GRobot. startRecode checks the microphone permission against the
 * context from initVoice, stores the callback and asks GRobot to start. stopRecode forwards the
 * abort flag. Recognized text arrives in onSpeechToText and goes to the last stored callback.
 * initVoice must come first, or every start fails.
 */
package com.tencent.grobot.voice;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.tencent.grobot.GRobot;
import com.tencent.grobot.common.TLog;
import com.tencent.grobot.core.IService;
import com.tencent.grobot.core.VoiceCallback;

/**
 * The game records and recognises speech: start and stop go to it through GRobot, and its text
 * comes back through GRobot.OnSpeechToText.
 */
public class VoiceService implements IService {

    private Context context;
    private VoiceCallback voiceCallback;

    public void initVoice(Context context, String openId) {
        this.context = context;
    }

    public boolean startRecode(VoiceCallback callback) {
        if (context == null || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            TLog.e("Voice_SDK", "not microphone Authorization");
            return false;
        }
        voiceCallback = callback;
        GRobot.onStartRecord();
        return true;
    }

    public void pollVoice() {
        // The game's voice engine polls itself; nothing is pending on this side.
    }

    public void stopRecode(int abort) {
        GRobot.onStopRecord(abort);
    }

    /**
     * Text that arrives before any successful start, when no callback is stored, is dropped.
     */
    public void onSpeechToText(int code, String text) {
        if (voiceCallback != null) {
            voiceCallback.onSpeechToText(code, text);
        }
    }
}
