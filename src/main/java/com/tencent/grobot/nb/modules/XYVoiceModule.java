/*
 * Runs voice recording and speech-to-text for the script side. start fetches and initializes
 * VoiceService once per instance, starts recording with the shared callback and, if recording
 * begins, calls pollVoice every 500 ms on a single background thread. stop ends recording and the
 * polling. The recognized text arrives in voiceCallback, which stops the polling and sends a
 * "speechRecognized" event. The engine context, recording flag and timer are static so the static
 * callback can use them; each new module replaces the stored context.
 */
package com.tencent.grobot.nb.modules;

import android.util.Log;

import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.core.VoiceCallback;
import com.tencent.grobot.voice.VoiceService;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@HippyNativeModule(name = "XYVoiceModule")
public class XYVoiceModule extends HippyNativeModuleBase {
    static final String CLASSNAME = "XYVoiceModule";

    private static HippyEngineContext hippyEngineContext;
    /**
     * Set from startRecode's result and cleared only by a successful stop. onSpeechToText leaves
     * it set, so start keeps rejecting with code "3" until stop is called.
     */
    static  boolean isRecording = false; //判断启动录音
    /**
     * Null while no polling runs. shutdownGvoiceTimer resets it because a shut-down executor
     * accepts no new tasks, so the next poll builds a fresh one.
     */
    private static ScheduledExecutorService gvoicePollTimer = null;

    private static VoiceCallback voiceCallback = new VoiceCallback() {
        @Override
        public void onSpeechToText(int errCode, String result) {
            Log.e("voice", "onSpeechToText result  = " + result);
            shutdownGvoiceTimer();
            HippyMap map = new HippyMap();
            // errCode is sent as a string and errMsg is always empty; the event goes through
            // whichever engine context was stored last.
            map.pushString("errCode", String.valueOf(errCode));
            map.pushString("text", result);
            map.pushString("errMsg", "");
            hippyEngineContext.getModuleManager().getJavaScriptModule(EventDispatcher.class).receiveNativeEvent("speechRecognized", map);
        }
        @Override
        public void onResult(int resultType, String data, Object... resultParams) {}
    };

    VoiceService voiceService = null;

    public XYVoiceModule(HippyEngineContext context) {
        super(context);
        XYVoiceModule.hippyEngineContext = context;
    }

    @HippyMethod(name = "start")
    public void start(final Promise promise) {

        if(isRecording) {
            if (promise != null) {
                HippyMap map = new HippyMap();
                map.pushString("code", "3");
                map.pushString("msg", "now is recoding");
                promise.reject(map);
            }
            return;
        }

        Log.e("voice", "start");
        if(voiceService == null ) {
            voiceService = (VoiceService) GRobotManager.getInstance().getServices(VoiceService.class
                    .getSimpleName());
            voiceService.initVoice(GRobotApplication.self(), GRobotApplication.getInstance().getOpenId());
        }

        // If startRecode returns false, no polling starts and the promise is rejected with code
        // "1".
        isRecording = voiceService.startRecode(voiceCallback);
        if(isRecording) {
            poll();
            promise.resolve(null);
        } else {
            HippyMap map = new HippyMap();
            map.pushString("code", "1");
            map.pushString("msg", "not microphone Authorization");
            promise.reject(map);
        }
    }

    private void poll() {
        if(gvoicePollTimer == null) {
            gvoicePollTimer = Executors.newSingleThreadScheduledExecutor();
        }
        // The first poll runs at once, then every 500 ms on the executor's single thread until the
        // timer is shut down.
        gvoicePollTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                voiceService.pollVoice();
            }
        }, 0, 500, TimeUnit.MILLISECONDS);
    }

    private static void shutdownGvoiceTimer() {
        if (gvoicePollTimer != null) {
            // After shutdown, a pollVoice call already running finishes, but no later periods run.
            gvoicePollTimer.shutdown();
            gvoicePollTimer = null;
        }
    }

    @HippyMethod(name = "stop")
    public void stop(int abort, final Promise promise) {
        Log.e("voice", "stop");
        if(voiceService != null) {
            // Recording is stopped and polling ends whether or not a recording was active. Only
            // the outcome differs: resolve if recording, reject with code "2" if not.
            voiceService.stopRecode(abort);
            shutdownGvoiceTimer();
            if (isRecording) {
                promise.resolve(null);
                isRecording = false;

            } else {
                if (promise != null) {
                    HippyMap map = new HippyMap();
                    map.pushString("code", "2");
                    map.pushString("msg", "voice is not recoding");
                    promise.reject(map);
                }
            }
        } else {
            // Without a service (start never fetched it on this instance), the promise is rejected
            // with code "1".
            HippyMap map = new HippyMap();
            map.pushString("code", "1");
            map.pushString("msg", "voice Service not ready");
            promise.reject(map);
        }
    }
}
