/*
 * Drives the host side of a screen recording under Robolectric. start() clears leftover
 * singletons, builds MainActivity, subscribes to record results and makes the screen-capture
 * consent intent resolvable. consent() fakes a granted consent, binds a real ScreenRecordService
 * and primes the metadata retriever for the output file. record() chains these and checks the
 * first event. Every result lands in the shared events queue as an "eventID,errorCode,extraInfo"
 * string, which next() drains while idling the main looper; start() must run first because the
 * other methods use the activity it stores.
 */
package com.tencent.pandora.srp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.YiRen.MainActivity;
import com.tencent.YiRen.SplashManager;
import com.tencent.pandora.srp.media.record.ScreenRecordService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The host's part of a recording: the consent screen, the projection and the service binding. */
class SrpTestSupport {
    /**
     * Filled by the listener from whichever thread reports, and read by next() with a timed poll,
     * so it is a blocking queue rather than a plain list.
     */
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity start() throws Exception {
        RecorderTypeMgr.toggleVideoEnd();
        // Clears the static SplashManager instance by reflection, so the activity setup below
        // builds a fresh one instead of reusing one left by an earlier run.
        Field splash = SplashManager.class.getDeclaredField("_instance");
        splash.setAccessible(true);
        splash.set(null, null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ScreenRecordAssistant.setScreenRecordListener(new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int errorCode, String extraInfo) {
                events.add(eventID + "," + errorCode + "," + extraInfo);
            }
        });
        Intent consent = activity.getSystemService(MediaProjectionManager.class)
                .createScreenCaptureIntent();
        // Registers the consent intent's component with the shadow package manager, so the
        // activity can resolve the intent when it asks for consent.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(consent.getComponent());
        return activity;
    }

    /**
     * Builds the result intent a granted consent returns. A dynamic proxy stands in for
     * IMediaProjection: asBinder yields the binder, boolean methods answer true, int methods 0,
     * and everything else null.
     */
    static Intent consentResult() {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (p, m, a) -> m.getName().equals("asBinder") ? binder
                        : m.getReturnType() == boolean.class ? (Object) true
                        : m.getReturnType() == int.class ? (Object) 0 : null);
        // Attaching the proxy as the binder's local interface lets an in-process asInterface on
        // this binder return the proxy directly, with no transaction.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }

    /** Consent given: the service is bound and records as the returned intent says. */
    Intent consent() {
        Intent data = consentResult();
        ComponentName cn = new ComponentName(activity, ScreenRecordService.class);
        // Any bindService to ScreenRecordService gets the binder from a real service instance's
        // onBind(data), so the activity talks to actual service code.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(cn,
                Robolectric.buildService(ScreenRecordService.class).create().get().onBind(data));
        // Delivers the fake consent as RESULT_OK under request code 10000; the idle then runs the
        // service connection the activity posted.
        activity.onActivityResult(10000, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        // The output path is read back from the same intent the service received, then the
        // retriever is primed for it with a 2500 ms duration.
        frame(data.getStringExtra(ScreenRecordService.EXTRA_VIDEO_FILE_PATH), "2500");
        return data;
    }

    /** What the device's retriever gives for the file: a 1280x720 frame and the duration. */
    static void frame(String path, String durationMs) {
        // These shadow entries are keyed by path, so only lookups for this exact file see the
        // frame at time 0 and the duration.
        ShadowMediaMetadataRetriever.addFrame(path, 0,
                Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata(path,
                MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
    }

    /** Records until the start is reported. */
    String record() throws InterruptedException {
        ScreenRecordAssistant.startRecorder();
        String path = consent().getStringExtra(ScreenRecordService.EXTRA_VIDEO_FILE_PATH);
        String started = next();
        // The first event must be eventID 1, errorCode 1002 with empty extraInfo, per the format
        // the listener builds; anything else fails with the event as the message.
        if (!started.equals("1,1002,")) {
            throw new AssertionError(started);
        }
        return path;
    }

    String next() throws InterruptedException {
        String e = null;
        // Up to 100 rounds of idling plus a 100 ms poll, about 10 s in all; null comes back if no
        // event arrives.
        for (int i = 0; i < 100 && e == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            e = events.poll(100, TimeUnit.MILLISECONDS);
        }
        // A last idle runs work that was posted while the event was being produced, so callers see
        // the state that follows it.
        shadowOf(Looper.getMainLooper()).idle();
        return e;
    }
}
