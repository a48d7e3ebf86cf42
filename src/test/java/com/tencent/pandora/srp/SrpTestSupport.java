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

import com.tencent.pandora.srp.media.record.ScreenRecordService;

import java.lang.reflect.Proxy;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The host's part of a recording: the consent screen, the projection and the service binding. */
class SrpTestSupport {
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    ActivityController<Activity> controller;
    Activity activity;

    Activity start() {
        RecorderTypeMgr.toggleVideoEnd();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        ScreenRecordAssistant.initScreenRecord(activity);
        ScreenRecordAssistant.setScreenRecordListener(new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int errorCode, String extraInfo) {
                events.add(eventID + "," + errorCode + "," + extraInfo);
            }
        });
        Intent consent = activity.getSystemService(MediaProjectionManager.class)
                .createScreenCaptureIntent();
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(consent.getComponent());
        return activity;
    }

    static Intent consentResult() {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (p, m, a) -> m.getName().equals("asBinder") ? binder
                        : m.getReturnType() == boolean.class ? (Object) true
                        : m.getReturnType() == int.class ? (Object) 0 : null);
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }

    /** Consent given: the service is bound and records as the returned intent says. */
    Intent consent() {
        Intent data = consentResult();
        ComponentName cn = new ComponentName(activity, ScreenRecordService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(cn,
                Robolectric.buildService(ScreenRecordService.class).create().get().onBind(data));
        ScreenRecordAssistant.onActivityResult(10000, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        String path = data.getStringExtra(ScreenRecordService.EXTRA_VIDEO_FILE_PATH);
        Bitmap frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
        ShadowMediaMetadataRetriever.addMetadata(path,
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        return data;
    }

    /** Records until the start is reported. */
    String record() throws InterruptedException {
        ScreenRecordAssistant.startRecorder();
        String path = consent().getStringExtra(ScreenRecordService.EXTRA_VIDEO_FILE_PATH);
        String started = next();
        if (!started.equals("1,1002,")) {
            throw new AssertionError(started);
        }
        return path;
    }

    String next() throws InterruptedException {
        String e = events.poll(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return e;
    }
}
