/*
 * Runs screen recording as a bound Android service: clients bind, call getService() on the
 * returned binder, set an OnRecordListener, then call startScreenRecord with the media-projection
 * result intent. Starting acquires a MediaProjection, builds a MediaMuxerWrapper fed by a screen
 * encoder and an audio encoder, and starts a one-second Timer that counts recorded seconds up to
 * the configured minimum. Start, stop, pause, resume and the timer's self-cancel share the static
 * lock sSync and the static muxer, whose non-null value marks an active recording. When the muxer
 * finishes, its listener compares the counted seconds with the minimum and reports success or a
 * too-short result through both EventCenter events and the listener.
 */
package com.tencent.pandora.srp.media.record;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.tencent.pandora.srp.OnRecordListener;
import com.tencent.pandora.srp.RecorderTypeMgr;
import com.tencent.pandora.srp.cache.DefaultSettings;
import com.tencent.pandora.srp.event.Event;
import com.tencent.pandora.srp.event.EventCenter;
import com.tencent.pandora.srp.event.EventSource;
import com.tencent.pandora.srp.media.info.AudioSource;
import com.tencent.pandora.srp.util.SRCommon;
import com.tencent.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class ScreenRecordService extends Service {

    public static final String EXTRA_RESULT_CODE = "com.tencent.pandora.srp.media.record.ScreenRecordService.EXTRA_RESULT_CODE";
    public static final String EXTRA_VIDEO_BIT_RATE = "com.tencent.pandora.srp.media.record.ScreenRecordService.EXTRA_VIDEO_BIT_RATE";
    public static final String EXTRA_VIDEO_FORMAT_WIDTH = "com.tencent.pandora.srp.media.record.ScreenRecordService.EXTRA_VIDEO_FORMAT_WIDTH";
    public static final String EXTRA_VIDEO_FORMAT_HEIGHT = "com.tencent.pandora.srp.media.record.ScreenRecordService.EXTRA_VIDEO_FORMAT_HEIGHT";
    public static final String EXTRA_VIDEO_FILE_PATH = "com.tencent.pandora.srp.media.record.ScreenRecordService.EXTRA_VIDEO_FILE_PATH";
    public static final String EXTRA_TARGET_ACTIVITY = "com.tencent.pandora.srp.media.record.ScreenRecordService.EXTRA_TARGET_ACTIVITY";
    public static final String EXTRA_AUDIO_SOURCE = "com.tencent.pandora.srp.media.record.ScreenRecordService.EXTRA_AUDIO_SOURCE";
    public static final String EXTRA_AUDIO_ENGINE_TYPE = "com.tencent.pandora.srp.media.record.ScreenRecordService.EXTRA_AUDIO_ENGINE_TYPE";
    public static final String EXTRA_VIDEO_TYPE = "com.tencent.pandora.srp.media.record.ScreenRecordService.EXTRA_VIDEO_TYPE";

    private static final String TAG = "PSR ScreenRecordService";

    // Record minimum duration in ms.
    private static final int DEFAULT_MIN_DURATION = 2000;

    /**
     * Minimum recording length in ms, read in onCreate from DefaultSettings with 2000 as the
     * fallback; it is always used as mDefaultMinDurationMS / 1000, so 2500 gives a threshold of 2
     * seconds.
     */
    private int mDefaultMinDurationMS;
    /**
     * Seconds counted by the timer since the last start; the timer stops at the threshold, so with
     * 2000 ms it never goes past 2, and OnMuxFinished only compares it against the threshold.
     */
    private static int mDurationS = 0;
    private Timer mTimer = null;

    private OnRecordListener mSRListener;

    private MediaProjectionManager mMediaProjectionManager;
    private MediaProjection mProjection;
    private MediaEncoder mMediaEncoder;
    /**
     * Static and non-null only while a recording is running; startScreenRecord uses it to decide
     * between starting and stopping.
     */
    private static MediaMuxerWrapper mMuxer;

    /**
     * Serializes start, stop, pause and resume with the timer task's cancellation, so the timer
     * and muxer fields are not swapped under another thread.
     */
    private static Object sSync = new Object(); //用于同步

    /**
     * Set true only as the last step of a full start; the finally block in startScreenRecord reads
     * it to decide whether to report failure and tear down.
     */
    private static boolean mIsMuxerSuccess = false;

    // 视频类型
    private int mType = -1;

    // Encoder状态监听
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new
            MediaEncoder.MediaEncoderListener() {

        // Broadcasts 1002 and passes the same code to the listener with result type 1, the type
        // used for all start-phase outcomes here.
        @Override
        public void onStartSuccess() {
            LogUtil.i(TAG, "StartSuccess");
            broadcastSREvent(1002);

            if(mSRListener != null) {
                mSRListener.onRecordResult(1, 1002, "");
            }
        }

        @Override
        public void onAudioRecordFail() {
            LogUtil.i(TAG, "onAudioRecordFail");
            broadcastSREvent(1004);
        }

        @Override
        public void onStopFail(MediaEncoder encoder) {
            // Only a screen encoder's stop failure is broadcast as 1001; a failure from any other
            // encoder is only logged.
            if (encoder instanceof MediaScreenEncoder) {
                broadcastSREvent(1001);
            }
            LogUtil.i(TAG, "onStopFail:encoder=" + encoder);
        }

        @Override
        public void onCreateVirtualDisplayFail() {
            // This and the next two callbacks all map their surface or display failure to 1003,
            // the same code the start path reports when it fails.
            LogUtil.i(TAG, "onCreateVirtualDisplayFail");
            broadcastSREvent(1003);

            if(mSRListener != null) {
                mSRListener.onRecordResult(1, 1003, "");
            }
        }

        @Override
        public void onCreateWindowSurfaceFail() {
            LogUtil.i(TAG, "onCreateWindowSurfaceFail");
            broadcastSREvent(1003);
            if (mSRListener != null) {
                mSRListener.onRecordResult(1, 1003, "");
            }
        }

        @Override
        public void onOffScreenSurfaceFail() {
            LogUtil.i(TAG, "onCreateWindowSurfaceFail");
            broadcastSREvent(1003);
            if (mSRListener != null) {
                mSRListener.onRecordResult(1, 1003, "");
            }
        }
    };

    /**
     * Toggles recording: with no active muxer it starts one from the intent's extras, otherwise it
     * stops the current one. Missing int extras default to 0, and the whole intent is also handed
     * to getMediaProjection together with the result code.
     */
    public void startScreenRecord(Intent data) {
        synchronized (sSync) {
            if (mMuxer == null) {
                String videoFilePath = null;
                int resultCode = data.getIntExtra(ScreenRecordService.EXTRA_RESULT_CODE, 0);
                videoFilePath = data.getStringExtra(ScreenRecordService.EXTRA_VIDEO_FILE_PATH);
                int recordBitRate = data.getIntExtra(ScreenRecordService.EXTRA_VIDEO_BIT_RATE, 0);
                int videoWidth = data.getIntExtra(ScreenRecordService.EXTRA_VIDEO_FORMAT_WIDTH, 0);
                int videoHeight = data.getIntExtra(ScreenRecordService.EXTRA_VIDEO_FORMAT_HEIGHT, 0);
                int audioSource = data.getIntExtra(ScreenRecordService.EXTRA_AUDIO_SOURCE, AudioSource.SYSTEM);
                int audioEngineType = data.getIntExtra(ScreenRecordService.EXTRA_AUDIO_ENGINE_TYPE, AudioSource.MusicEngineType.TYPE_UNKNOWN);
                mType = data.getIntExtra(ScreenRecordService.EXTRA_VIDEO_TYPE, -1);
                LogUtil.i(TAG, "recordBitRate:" + recordBitRate
                        + ",mVideoWidth:" + videoWidth
                        + ",mVideoHeight:" + videoHeight + ", videoFilePath : " + videoFilePath);

                String warningMsg = "";
                // Cleared first so that a success left over from an earlier session cannot hide a
                // failure in this one.
                mIsMuxerSuccess = false;

                try {
                    // Any projection from a previous session is stopped here, since
                    // stopScreenRecord leaves it in place.
                    if (mProjection != null) {
                        mProjection.stop();
                        mProjection = null;
                        LogUtil.i(TAG, "mProjection is closed!");
                    }
                    mProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
                    // A null projection skips all setup, leaving mIsMuxerSuccess false, so the
                    // finally block reports 1003 with an empty message.
                    if (mProjection != null) {
                        final DisplayMetrics metrics = SRCommon.getContext().getResources().getDisplayMetrics();
                        final int density = metrics.densityDpi;
                        LogUtil.v(TAG, "startRecording:");
                        mMuxer = new MediaMuxerWrapper(videoFilePath, mMediaMuxerListener);

                        // Both encoders are created with this muxer before prepare and
                        // startRecording are called on it.
                        mMediaEncoder = new MediaScreenEncoder(mMuxer, mMediaEncoderListener,
                                mProjection,
                                videoWidth, videoHeight,
                                density, recordBitRate);
                        mMediaEncoder.start("GR-ScreenEncoder");

                        AudioRecorder audioRecorder = null;
                        // The Wwise recorder is chosen only when the settings flag, the in-game
                        // audio source and the Wwise engine type all match; every other
                        // combination falls back to the system microphone recorder.
                        if (DefaultSettings.getInstance().getSupportMusicInGame()
                                && audioSource == AudioSource.IN_GAME_AUDIO
                                && audioEngineType == AudioSource.MusicEngineType.TYPE_WWISE) {
                            audioRecorder = new WwiseAudioRecorder();
                            LogUtil.i(TAG, "use wwise audio recorder");
                        }
                        if (audioRecorder == null) {
                            audioRecorder = new SystemAudioRecord();
                        }
                        // A failed audio init does not abort the start: the recorder is stopped
                        // and released, 1004 is broadcast, and video records with no audio
                        // encoder.
                        if (audioRecorder.init()) {
                            new MediaAudioEncoder(mMuxer, mMediaEncoderListener, audioRecorder).start("GR-AudioEncoder");
                        } else {
                            audioRecorder.stop();
                            audioRecorder.release();
                            if (mMediaEncoderListener != null) {
                                mMediaEncoderListener.onAudioRecordFail();
                            }
                        }

                        mMuxer.prepare();
                        mMuxer.startRecording();

                        mDurationS = 0;
                        // First tick fires after 1 s and then every second; with a 2-second
                        // threshold the ticks raise mDurationS to 1 and then 2, and the second
                        // tick cancels the timer under sSync.
                        mTimer = new Timer();
                        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mDurationS++;
                                if (mDurationS >= mDefaultMinDurationMS / 1000) {
                                    synchronized (sSync) {
                                        if (mTimer != null) {
                                            mTimer.cancel();
                                            mTimer = null;
                                        }
                                    }
                                }
                            }
                        }, 1000, 1000);
                        // Reached only if every step above completed without throwing; any
                        // exception leaves this false for the finally block.
                        mIsMuxerSuccess = true;
                    }
                } catch (IOException e) {
                    warningMsg = e.getMessage();
                    LogUtil.e(TAG, "startScreenRecord:", e);
                } catch (Exception ex) {
                    warningMsg = ex.getMessage();
                    LogUtil.e(TAG, "mMediaProjection stop fail:" + ex.getMessage());
                } catch (Throwable t) {
                    // A Throwable's message can be null, so the listener may receive a null
                    // warning text.
                    warningMsg = t.getMessage();
                } finally {
                    // On failure the listener gets result type 1 with code 1003 and the captured
                    // message, then stopScreenRecord discards any partly built muxer; the call
                    // re-enters sSync, which Java monitors allow.
                    if (!mIsMuxerSuccess) {
                        if (mSRListener != null) {
                            mSRListener.onRecordResult(1,
                                    1003,
                                    warningMsg);
                        }
                        stopScreenRecord();
                    }
                }
            } else {
                // A second start request while recording acts as a stop.
                stopScreenRecord();
            }
        }
    }

    /**
     * Stops the muxer and drops the muxer and encoder references, then cancels the timer so
     * mDurationS keeps the value reached; the muxer's finish callback later reads that value.
     */
    public void stopScreenRecord() {
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.stopRecording();
                mMuxer = null;
            }

            if (mMediaEncoder != null) {
                mMediaEncoder = null;
            }

            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    /**
     * Does nothing when no recording is active; the duration timer is not paused, so paused time
     * still counts toward the minimum.
     */
    public void pauseScreenRecord() {
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.pauseRecording();
            }
        }
    }

    public void resumeScreenRecord() {
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.resumeRecording();
            }
        }
    }

    private final MediaMuxerWrapper.MediaMuxerListener mMediaMuxerListener =
            new MediaMuxerWrapper.MediaMuxerListener() {
        // Decides the final outcome from the counted seconds: with a 2000 ms minimum and a stop
        // after 1.5 s, mDurationS is 1, so 1001 is broadcast with the temporary path and the
        // listener gets type 2, code -18.
        @Override
        public void OnMuxFinished(MediaMuxerWrapper muxer) {
            try {
                String videoPathTmp = muxer.getOutputPath();
                LogUtil.i(TAG, "duration : " + mDurationS + ", Default duration : " + mDefaultMinDurationMS /1000);
                if (mDurationS >= mDefaultMinDurationMS /1000) {
                    String videoPath = videoPathTmp;
                    // For type 2, the "TMP/" path segment is dropped and the file is moved to that
                    // path, so the reported dest is the moved file. If the move fails, the file
                    // stays where it is and that path is reported.
                    if (mType == RecorderTypeMgr.TYPE_MANUAL) {
                        videoPath = videoPathTmp.replace("TMP" + File.separator, "");

                        LogUtil.i(TAG, "fromFile:" + videoPathTmp + " <<< toFile:" + videoPath);
                        File fromFile = new File(videoPathTmp);
                        File toFile = new File(videoPath);
                        // If the rename fails, the file is left at its temporary path and that
                        // path is reported instead.
                        if (fromFile.renameTo(toFile)) {
                            fromFile.delete();
                        } else {
                            videoPath = videoPathTmp;
                        }
                    }
                    broadcastSREvent(1000, videoPath);
                    // The success payload is a JSON object holding the recording type and the
                    // final file path, for example {"type":2,"dest":"<path>"}.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", mType);
                    jsonObject.put("dest", videoPath);

                    if(mSRListener != null)
                        mSRListener.onRecordResult(2, 1000, jsonObject.toString());
                } else {
                    broadcastSREvent(1001, videoPathTmp);

                    if(mSRListener != null)
                        mSRListener.onRecordResult(2, -18, "duration less than " + mDefaultMinDurationMS + "ms");
                }
            } catch (Exception e) {
                // Any failure here, whether reading the output path or building the JSON, is
                // reported as 1001 with an empty path and code -911.
                broadcastSREvent(1001, "");
                if(mSRListener != null) {
                    mSRListener.onRecordResult(2, -911, "get output path error:" + e.getMessage());
                }
            }
        }
    };

    /**
     * Every status event goes out under the source name "RecordStatus" at NORMAL rank; callers
     * with no extra argument send an empty parameter array.
     */
    private void broadcastSREvent(int event, Object... param) {
        EventCenter.notify(new EventSource("RecordStatus"),
                event, Event.EventRank.NORMAL, param);
    }

    /**
     * Returned from onBind; clients reach this service instance through its getService method.
     */
    private ScreenRecordBinder mBinder = new ScreenRecordBinder();

    /**
     * The listener may be null; every callback checks it before use.
     */
    public void setScreenRecordListener(OnRecordListener listener) {
        LogUtil.d(TAG, "setScreenRecordListener");
        mSRListener = listener;
    }

    /**
     * Must run before startScreenRecord, which dereferences the projection manager and the minimum
     * duration set here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.v(TAG, "ScreenRecordService start");

        mMediaProjectionManager = (MediaProjectionManager) getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE);
        mDefaultMinDurationMS = DefaultSettings.getInstance().getFreeRecordMinDuration(DEFAULT_MIN_DURATION);
    }

    /**
     * Puts the service in the foreground only when the app's target SDK is above P and the device
     * runs P or later; if the package lookup throws, the target stays 0 and no notification is
     * shown.
     */
    @Override
    public IBinder onBind(Intent intent) {
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (final Exception e) {
        }
        if ((targetSdkVersion > Build.VERSION_CODES.P) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
            createNotificationChannel();
        }
        return mBinder;
    }

    /**
     * Removes the foreground notification started in onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        stopForeground(true);
        return super.onUnbind(intent);
    }

    /**
     * Builds the foreground notification and starts the service in the foreground with it. Icons
     * and text are looked up by resource name, and getIdentifier returns 0 when a name is absent,
     * so each one is optional. Because onBind calls this only on P or later, the O checks below
     * always pass on that path.
     */
    private void createNotificationChannel() {
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        Intent nfIntent = new Intent(this, ScreenRecordService.class);

        Resources res = getResources();
        int iconResId = res.getIdentifier("psr_notification_small_icon", "drawable", getPackageName());
        int largeIconResId = res.getIdentifier("psr_notification_large_icon", "drawable", getPackageName());
        int contentTextResId = res.getIdentifier("psr_notification_content", "string", getPackageName());

        builder.setContentIntent(PendingIntent.getService(this, 0, nfIntent, PendingIntent.FLAG_IMMUTABLE))
                .setWhen(System.currentTimeMillis());
        if (iconResId > 0) {
            builder.setSmallIcon(iconResId);
        }
        if (largeIconResId > 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), largeIconResId));
        }
        if (contentTextResId > 0) {
            builder.setContentText(res.getString(contentTextResId));
        }

        // The builder's channel id must match the id of the channel created below for the
        // notification to be posted on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("notification_id");
        }
        // Android 8.0 使用NotificationChannel，需要提前创建NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("notification_id",
                    "notification_name", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;

        // Id 110 identifies this notification; stopForeground(true) in onUnbind removes it.
        startForeground(110, notification);
    }


    //Binder初始化 ---------------------------------------------
    public class ScreenRecordBinder extends Binder {
        /**
         * Gives a bound client direct access to the running service instance.
         */
        public ScreenRecordService getService() {
            return ScreenRecordService.this;
        }
    }
}
