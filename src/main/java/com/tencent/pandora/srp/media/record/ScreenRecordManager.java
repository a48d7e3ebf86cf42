/*
 * Drives Android screen recording and the later processing of the recorded video through one
 * shared instance. startRecord only asks the system for screen-capture consent. The host must pass
 * the result to onActivityResult, which packs size, bit rate, type and audio settings into the
 * consent intent, registers codec callbacks and binds ScreenRecordService; the connection callback
 * then starts capture. The service handle, the pending start intent, the temporary video path and
 * the chosen dimensions live in fields that later calls share. generateMomentVideo cuts that file
 * into clips through the native codec, and the onVideoTime callback reports the finished clips as
 * VideoInfo JSON through the single OnRecordListener.
 */
package com.tencent.pandora.srp.media.record;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.tencent.pandora.srp.OnRecordListener;
import com.tencent.pandora.srp.RecorderTypeMgr;
import com.tencent.pandora.srp.VideoEditInfo;
import com.tencent.pandora.srp.VideoInfo;
import com.tencent.pandora.srp.cache.DefaultSettings;
import com.tencent.pandora.srp.cache.UserSettings;
import com.tencent.pandora.srp.media.info.AudioSource;
import com.tencent.pandora.srp.media.info.MediaInfo;
import com.tencent.pandora.srp.media.info.VideoQuality;
import com.tencent.pandora.srp.sdk.MMCodecSdk;
import com.tencent.pandora.srp.sdk.RecordCallback;
import com.tencent.pandora.srp.sdk.Timestamp;
import com.tencent.pandora.srp.sdk.VideoCutAudioInfo;
import com.tencent.pandora.srp.ui.SrpUIController;
import com.tencent.pandora.srp.util.GalleryUtils;
import com.tencent.pandora.srp.util.PathUtil;
import com.tencent.pandora.srp.util.PermissionUtil;
import com.tencent.pandora.srp.util.SecurityUtil;
import com.tencent.pandora.srp.util.VideoUtil;
import com.tencent.pandora.srp.util.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(21)
public class ScreenRecordManager {

    /**
     * Minimum length, as end minus start, that a requested cut segment must have.
     * executeNativeGenerate leaves shorter segments as null slots.
     */
    private static final long DEFAULT_MIN_TIME = 3000;
    /**
     * Lazily created single instance returned by getInstance.
     */
    private static ScreenRecordManager mScreenRecorderMgr = null;
    /**
     * Byte count that getVideoChanceToMD5 samples twice: 256 bytes from the start and 256 from
     * later in the file, 512 in all.
     */
    private static final int DEFAULT_ENCRYPT_LENGTH = 256;
    private static String TAG = "PSR ScreenRecordManager";
    /**
     * Receives every result. Several paths call it without a null check, so setOnRecordListener
     * should run before startRecord and onActivityResult.
     */
    private OnRecordListener mSRListener;
    /**
     * True only while this class holds a binding it made in onActivityResult. stopRecord clears it
     * before unbinding, so the connection is released once.
     */
    private boolean mShouldUnbind;
    /**
     * Start intent waiting to reach the service. onActivityResult sets it; onServiceConnected or
     * startRecorderService clears it when handing it over.
     */
    private Intent mData;
    /**
     * Bound service. It is null until onServiceConnected and again after stopRecord or a
     * disconnect; pause, resume and stop do nothing while it is null.
     */
    private ScreenRecordService mSRService;
    /**
     * Host activity used for system services, the consent screen, binding and content-resolver
     * reads. setGameActivity must run before any of these.
     */
    private Activity mActivity;
    /**
     * Clip descriptors from the last executeNativeGenerate, which onVideoTime reads back by index.
     * startRecord clears them.
     */
    private VideoCutAudioInfo[] mVideoCutAudioInfoArray;
    /**
     * Temporary file of the current recording. generateMomentVideo refuses to run while this is
     * null or empty, and executeNativeGenerate clears it after queuing the cut.
     */
    private String mVideoFilePath;
	/**
	 * Recording size chosen in onActivityResult. createOneVideoInfo copies it into every
	 * VideoInfo, even for paths the current recording did not produce.
	 */
	private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Type passed to startRecord and kept until the consent result arrives. onActivityResult
     * rejects -1.
     */
    private int mRecordType;
    private long mBeginCount = 0;
    /**
     * 默认大小设置为200*200
     */
    private static final int DEFAULT_COVER_SIZE = 200;

    /**
     * When the service comes up, it gets the listener and the pending intent, so capture starts as
     * soon as the bind completes.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ScreenRecordService.ScreenRecordBinder binder = (ScreenRecordService.ScreenRecordBinder) service;
            mSRService = binder.getService();
            mSRService.setScreenRecordListener(mSRListener);
            // Android posts this callback to the main thread after bindService returns, so the
            // mData assigned at the end of onActivityResult is already set here.
            mSRService.startScreenRecord(mData);
            // Delivered once: a later startRecorderService would toggle the take off again.
            mData = null;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the handle makes pause, resume, stop and startRecorderService skip until
            // the next bind.
            mSRService = null;
        }
    };

    /**
     * Request code that onActivityResult uses to recognise the consent result.
     */
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 10000;

    private ScreenRecordManager() {
    }

    public void setGameActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Creates the instance on the first call; all callers share its recording state.
     */
    public static ScreenRecordManager getInstance() {
        if (mScreenRecorderMgr == null) {
            mScreenRecorderMgr = new ScreenRecordManager();
        }
        return mScreenRecorderMgr;
    }

    /**
     * Only starts the consent flow. It checks the API level and whether a recording is running,
     * then launches the system screen-capture consent activity; the real start happens in
     * onActivityResult. Failures use request code 1: -15 below API 21, and -17 when no activity
     * can handle the consent intent.
     */
    @SuppressLint("NewApi")
    public void startRecord(int type) {
        if (Build.VERSION.SDK_INT < 21) {
            mSRListener.onRecordResult(1, -15, "not support under LOLLIPOP");
            return;
        }
        LogUtil.i(TAG, "ScreenRecordManager  startRecord  -- begin");

        // If a recording is running, the call does nothing but log.
        if (RecorderTypeMgr.isRecording()) {
            LogUtil.e(TAG, "recording now , please wait a moment");
            return;
        }
        // Clears clip descriptors from an earlier cut. Until executeNativeGenerate fills the array
        // again, onVideoTime finds it null and ignores any timestamps.
        mVideoCutAudioInfoArray = null;
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent permissionIntent = mediaProjectionManager.createScreenCaptureIntent();
        PackageManager packageManager = mActivity.getPackageManager();
        ResolveInfo info = packageManager.resolveActivity(permissionIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (info == null) {
            mSRListener.onRecordResult(1, -17, "");
            return;
        }
        // Second resolution check on the same intent; either lookup failing gives the same -17
        // result.
        boolean existAction = permissionIntent.resolveActivityInfo(packageManager, 0) != null;
        if (!existAction) {
            mSRListener.onRecordResult(1, -17, "");
        } else {
            // The type is stored only when the consent screen is actually launched.
            mRecordType = type;
            mActivity.startActivityForResult(permissionIntent, REQUEST_CODE_SCREEN_CAPTURE);
        }
        LogUtil.i(TAG, "ScreenRecordManager  startRecord -- end");
    }

    /**
     * Hands runtime-permission results to PermissionUtil; the host activity must forward them
     * here.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtil.dispatchPermissionResult(requestCode, permissions, grantResults);
    }

    public void setOnRecordListener(OnRecordListener mSRListener) {
        this.mSRListener = mSRListener;
    }

    /**
     * Only the screen-capture request code is handled. A refusal, or a codec library that failed
     * to load, yields 1003. Otherwise the consent intent itself becomes the service intent,
     * carrying path, bit rate, size, type and optional audio settings, and the service is bound if
     * none is held.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        LogUtil.v(TAG, "onActivityResult:resultCode=" + resultCode + ",data=" + data);
        if (REQUEST_CODE_SCREEN_CAPTURE == requestCode) {
            if (resultCode != Activity.RESULT_OK) {
                if (mSRListener != null) {
                    mSRListener.onRecordResult(1, 1003, "permission request cancel by user");
                }
                return;
            }

            if (!MMCodecSdk.getInstance().isSystemLoadSuccess()) {
                mSRListener.onRecordResult(1, 1003, "fail to start record");
                return;
            }
            try {
                if (mRecordType == -1) {
                    mSRListener.onRecordResult(1, 1003, "unknown type");
                    return;
                }
                // The quality level comes from user setting 100001, default 2. VideoQuality and
                // MediaInfo give its resolution and bit rate.
                int videoQuality = UserSettings.getInt(100001, 2);
                VideoQuality quality = new VideoQuality(videoQuality);
                // 创建或者获取目标视频文件路径
                mVideoFilePath = PathUtil.createVideoFilePathTmp(mRecordType);
                int videoBitRate = MediaInfo.getBitRate(quality.mType);
                // The orientation setting picks the longer side. Landscape puts the larger
                // dimension in width, so a 720 by 1280 quality records as 1280 by 720; portrait
                // gives 720 by 1280.
                if (UserSettings.getInt(100021, Configuration.ORIENTATION_LANDSCAPE) == Configuration.ORIENTATION_LANDSCAPE) {
                    mVideoWidth = Math.max(quality.mVideoWidth, quality.mVideoHeight);
                    mVideoHeight = Math.min(quality.mVideoWidth, quality.mVideoHeight);
                } else {
                    mVideoWidth = Math.min(quality.mVideoWidth, quality.mVideoHeight);
                    mVideoHeight = Math.max(quality.mVideoWidth, quality.mVideoHeight);
                }

                LogUtil.d(TAG, "startScreenRecorder");
                // These extras travel with the consent data, so the service gets the projection
                // grant and the encoding parameters in one intent.
                data.putExtra(ScreenRecordService.EXTRA_RESULT_CODE, resultCode);
                data.putExtra(ScreenRecordService.EXTRA_VIDEO_FILE_PATH, mVideoFilePath);
                data.putExtra(ScreenRecordService.EXTRA_VIDEO_BIT_RATE, videoBitRate);
                data.putExtra(ScreenRecordService.EXTRA_VIDEO_FORMAT_WIDTH, mVideoWidth);
                data.putExtra(ScreenRecordService.EXTRA_VIDEO_FORMAT_HEIGHT, mVideoHeight);
                data.putExtra(ScreenRecordService.EXTRA_VIDEO_TYPE, mRecordType);

                // Audio extras are added only when the default settings enable in-game music. The
                // Wwise engine type is attached only for the in-game audio source.
                if (DefaultSettings.getInstance().getSupportMusicInGame()) {
                    AudioSource audioSource = new AudioSource(UserSettings.getBoolean(100008, false));
                    data.putExtra(ScreenRecordService.EXTRA_AUDIO_SOURCE, audioSource.type);
                    if (AudioSource.IN_GAME_AUDIO == audioSource.type) {
                        data.putExtra(ScreenRecordService.EXTRA_AUDIO_ENGINE_TYPE, AudioSource.MusicEngineType.TYPE_WWISE);
                    }
                }

                // Registers this session's codec callbacks. onStatus forwards status and speed as
                // code 3 with a small JSON body; onVideoTime turns finished cuts into VideoInfo
                // JSON.
                MMCodecSdk.getInstance().SetCallback(RecordCallback.class, new RecordCallback() {
                    @Override
                    public void onStatus(int statusCode, int speed) {
                        LogUtil.d(TAG, "statusCode " + statusCode + " , speed : " + speed);
                        if (mSRListener != null) {
                            mSRListener.onRecordResult(3, statusCode, "{\"speed\":" + speed + "}");
                        }
                    }

                    /**
                     * 视频剪辑回调监听
                     */
                    @Override
                    public void onVideoTime(long[][] timestamps){
                        if (timestamps == null || timestamps.length <= 0) {
                            LogUtil.i(TAG, "onVideoCutTime time is empty");
                            return;
                        }
                        // Each row of timestamps pairs with the clip at the same index in
                        // mVideoCutAudioInfoArray. A null array or a length mismatch drops the
                        // whole report.
                        if (mVideoCutAudioInfoArray == null
                                || mVideoCutAudioInfoArray.length != timestamps.length) {
                            LogUtil.e(TAG, "onVideoCutTime video length not equals");
                            return;
                        }
                        LogUtil.d(TAG, "time array : " + Arrays.deepToString(timestamps));
                        long[] arrays;
                        for (int i = 0; i < mVideoCutAudioInfoArray.length; i++) {
                            VideoCutAudioInfo info = mVideoCutAudioInfoArray[i];
                            arrays = timestamps[i];
                            // A clip is skipped, leaving actualTimestamps null, when it or its row
                            // is missing or it asked for more segments than the row reports.
                            if (info == null
                                    || arrays == null
                                    || info.timestamps == null
                                    || info.timestamps.length > arrays.length) {
                                continue;
                            }
                            info.actualTimestamps = new Timestamp[info.timestamps.length];
                            for (int j = 0; j < info.actualTimestamps.length && j < arrays.length; j++) {
                                LogUtil.i(TAG, "onVideoCutTime actualTimestamp: " + arrays[j]);
                                // Segments filtered out by DEFAULT_MIN_TIME are null here, so
                                // their actual slot stays null and the indexes still match the
                                // requested ones.
                                if (info.timestamps[j] == null) {
                                    continue;
                                }
                                // Only the start comes from the codec; the end is kept from the
                                // request. A request of 5000 to 9000 with a reported 5200 becomes
                                // 5200 to 9000.
                                long startTime = arrays[j];
                                long endTime = info.timestamps[j].endTime;
                                info.actualTimestamps[j] = new Timestamp(startTime, endTime);
                            }
                        }
                        // Every clip, skipped ones included, becomes a VideoInfo for its
                        // destination path. Null entries are left out of the JSON array, which is
                        // sent with code 3 and status 0.
                        if(mSRListener != null) {
                            JSONArray array = new JSONArray();
                            for(int i= 0;i<mVideoCutAudioInfoArray.length;i++){
                                VideoCutAudioInfo info = mVideoCutAudioInfoArray[i];
                                VideoInfo videoInfo = createOneVideoInfo(info);
                                if (videoInfo != null) {
                                    array.put(videoInfo.toJsonObject());
                                }
                            }
                            mSRListener.onRecordResult(3, 0, array.toString());

                        }
                    }
                });
                // Binds only when no service is held. With a live service, the intent waits in
                // mData until startRecorderService is called.
                if (mSRService == null) {
                    data.setClass(mActivity, ScreenRecordService.class);
                    mActivity.bindService(data, mServiceConnection, Context.BIND_AUTO_CREATE);
                    mShouldUnbind = true;
                }
                mData = data;
                LogUtil.i(TAG, "startScreenRecorder end------------");

            } catch (Exception e) {
                // Any failure while preparing the intent is reported as -7 with request code 1.
                LogUtil.e(TAG, e.getMessage());
                mSRListener.onRecordResult(1, -7, "");
            }

        }
    }

    /**
     * Delivers a pending start intent to a bound service and clears it, so repeated calls do not
     * start capture twice.
     */
    public void startRecorderService() {
        if (mData != null && mSRService != null) {
            mSRService.startScreenRecord(mData);
            mData = null;
        }
    }

    /**
     * Stops capture and the service, and releases the binding once. Clearing mSRService makes the
     * next onActivityResult bind again. If mActivity is null, the binding flag stays set.
     */
    public void stopRecord() {
        if (mSRService == null) {
            return;
        }
        mSRService.stopScreenRecord();
        mSRService.stopSelf();
        if (mShouldUnbind) {
            if (mActivity != null) {
                mShouldUnbind = false;
                mActivity.unbindService(mServiceConnection);
            }
        }
        mSRService = null;
    }

    /**
     * Resumes through the service, then updates the recording dialog; skipped when no service is
     * bound.
     */
    public void resumeRecord() {
        if (mSRService != null) {
            mSRService.resumeScreenRecord();
            SrpUIController.getInstance().updateRecordDialogResume();
        }
    }

    /**
     * Same as resume: the service pauses first, then the dialog is updated, and nothing happens
     * without a bound service.
     */
    public void pauseRecord() {
        if (mSRService != null) {
            mSRService.pauseScreenRecord();
            SrpUIController.getInstance().updateRecordDialogPause();
        }
    }

    /**
     * Builds one VideoCutAudioInfo per edit entry, then hands the array to the native
     * VideoCutMerge. Every entry cuts the same recorded file and shares header and tail, but
     * writes to its own destination path chosen by index. The array stays in
     * mVideoCutAudioInfoArray so onVideoTime can match results by index.
     */
    private void executeNativeGenerate(final List<VideoEditInfo> videoEditInfoList,String header,String tail){
        mVideoCutAudioInfoArray = new VideoCutAudioInfo[videoEditInfoList.size()];
        VideoCutAudioInfo info;
        VideoEditInfo editInfo;
        String tmpDestVideoPath;
        for (int infoIndex = 0; infoIndex < videoEditInfoList.size(); infoIndex++) {
            try {
                editInfo = videoEditInfoList.get(infoIndex);
                info = new VideoCutAudioInfo();
                mVideoCutAudioInfoArray[infoIndex] = info;
                tmpDestVideoPath = PathUtil.createVideoFilePath(infoIndex, RecorderTypeMgr.TYPE_CUT_MERGE);
                info.headerVideoPath = header;
                info.tailVideoPath = tail;
                info.srcVideoPath = mVideoFilePath;
                info.destVideoPath = tmpDestVideoPath;
                info.speed = editInfo.speed;
                info.srcAudioFilePath = editInfo.bgmFilePath;
                info.timestamps = new Timestamp[editInfo.tss.length];
                for (int index = 0; index < editInfo.tss.length; index++) {
                    // A segment shorter than DEFAULT_MIN_TIME leaves a null slot: 1000 to 3500
                    // (length 2500) is dropped, while 1000 to 4000 is kept. Keeping the slot
                    // preserves index alignment with the reported timestamps.
                    if (editInfo.tss[index].endTime - editInfo.tss[index].startTime < DEFAULT_MIN_TIME) {
                        LogUtil.e(TAG, "timestamp filtered by the limit of " + DEFAULT_MIN_TIME);
                    } else {
                        info.timestamps[index] = new Timestamp();
                        info.timestamps[index].startTime = editInfo.tss[index].startTime;
                        info.timestamps[index].endTime = editInfo.tss[index].endTime;
                    }
                }
            } catch (Exception e) {
                // A failure on any entry reports -911 with code 3 and returns before the native
                // call, so nothing is cut.
                LogUtil.e(TAG, e.getMessage());
                mSRListener.onRecordResult(3, -911, e.getMessage());
                return;
            }
        }
        MMCodecSdk.getInstance().VideoCutMerge(mVideoCutAudioInfoArray);
        // With the path cleared, a later generateMomentVideo reports -2 until a new recording sets
        // it.
        mVideoFilePath=null;
    }

    /**
     * Parses a JSON array of edit entries, optionally transcodes header and tail clips, then cuts
     * the current recording. A listener is required; without one the call only logs.
     */
    public void generateMomentVideo(String videoEditInfoJsonList){
        if (mSRListener == null) {
            LogUtil.d(TAG, "please setScreenRecordListener first");
        } else {
            final List<VideoEditInfo> videoEditInfoList = new ArrayList<VideoEditInfo>();
            try {
                // Any parse failure reports -1 with code 3 and stops before the recording is
                // touched.
                JSONArray jsonArray = new JSONArray(videoEditInfoJsonList);
                for (int i = 0; i < jsonArray.length(); i++) {
                    VideoEditInfo videoEditInfo = new VideoEditInfo();
                    videoEditInfo.fromJson(jsonArray.getJSONObject(i));
                    videoEditInfoList.add(videoEditInfo);
                }
            } catch (Exception e) {
                mSRListener.onRecordResult(3, -1, "video edit info invalid");
                return;
            }
            if (mVideoFilePath != null && !mVideoFilePath.isEmpty()) {
                // One-element arrays let the anonymous listeners store the transcoded paths while
                // the variables stay final.
                final String[] header = new String[1];
                final String[] tail = new String[1];
                try{
                    // The extension class is looked up by reflection; if it is absent, the catch
                    // below runs the cut with null header and tail. Only the first edit entry's
                    // header and tail are used, for every clip.
                    Class<?> cls = Class.forName("com.tencent.pandora.srp.ext.VideoUtilExt");
                    final Method method = cls.getMethod("transCoder", String.class,String.class,VideoUtil.OnTransCodeListener.class, boolean.class);
                    // The tail transcode starts only from the header's result callback, and the
                    // cut only from the tail's. So the order is header, then tail, then the native
                    // cut.
                    method.invoke(null,videoEditInfoList.get(0).header, mVideoFilePath,new VideoUtil.OnTransCodeListener() {
                        @Override
                        public void onTransResult(String pathDest) {
                            header[0] = pathDest;
                            try{
                                method.invoke(null,videoEditInfoList.get(0).tail, mVideoFilePath,new VideoUtil.OnTransCodeListener() {
                                    @Override
                                    public void onTransResult(String pathDest) {
                                        tail[0] = pathDest;
                                        executeNativeGenerate(videoEditInfoList,header[0],tail[0]);
                                    }
                                },false);
                            }catch (Exception e){
                                // If invoking the tail transcode throws, the cut still runs with
                                // the header path and a null tail.
                                LogUtil.i(TAG, e.getMessage());
                                executeNativeGenerate(videoEditInfoList,header[0],tail[0]);
                            }

                        }
                    }, true);
                }catch (Exception e){
                    LogUtil.d(TAG, "not found VideoUtilExt and ignore header and tail operate : " + e.getMessage());
                    executeNativeGenerate(videoEditInfoList,header[0],tail[0]);
                }
            }else{
                // Without a recorded file the request is rejected with -2.
                LogUtil.e(TAG, "please invoke startRecord first");
                mSRListener.onRecordResult(3, -2, "please invoke startRecord first");
            }

        }
    }

    /**
     * Input is a JSON object with a paths array and an optional timeUs array read at the same
     * index. With isCover, each path yields an object mapping it to a stored cover image path;
     * otherwise all paths go into one object mapping each to its sample hash. The result, or any
     * exception message, goes to the listener under the caller's requestCode with 0 or -1.
     */
    public void generatePandoraJson(int requestCode,String videoPathJson,boolean isCover){
        try {
            JSONObject jsonpaths = new JSONObject(videoPathJson);
            JSONArray pathsList = jsonpaths.getJSONArray("paths");
            JSONArray timeUsArray = null;
            if(jsonpaths.has("timeUs")){
                timeUsArray = jsonpaths.getJSONArray("timeUs");
            }

            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = null;
            String path;
            for(int i=0;i< pathsList.length();i++){
                path = pathsList.getString(i);
                if(isCover) {
                    JSONObject coverObject = new JSONObject();
                    // Covers are always persisted, so the returned bytes are the image path,
                    // turned back into a String. A null result makes the String constructor throw,
                    // and the whole request reports -1.
                    byte[] cover = createThumbnail(path, timeUsArray == null?0:timeUsArray.getLong(i), true,null);
                    String coverPath = new String(cover);
                    coverObject.put(path, coverPath);
                    jsonArray.put(coverObject);
                }else {
                    if(jsonObject == null) {
                        jsonObject = new JSONObject();
                    }
                    String md5 = getVideoChanceToMD5(path);
                    jsonObject.put(path, md5);
                }
            }
            if (mSRListener != null) {
                mSRListener.onRecordResult(requestCode, 0, jsonObject==null?jsonArray.toString():jsonObject.toString());
            }
        }catch (Exception e){
            if (mSRListener != null) {
                mSRListener.onRecordResult(requestCode, -1, e.getMessage());
            }
        }

    }

    /**
     * Takes the same input as generatePandoraJson, but each path becomes a full VideoInfo JSON
     * object. timeUs keeps its last value, 0 when the array is absent; a timeUs array shorter than
     * paths throws and reports -1.
     */
    public void generateVideoInfoJson(int requestCode,String videoPathJson){
        try {
            JSONObject jsonpaths = new JSONObject(videoPathJson);
            JSONArray pathsList = jsonpaths.getJSONArray("paths");
            JSONArray timeUsArray = null;
            if(jsonpaths.has("timeUs")){
                timeUsArray = jsonpaths.getJSONArray("timeUs");
            }
            JSONArray jsonArray = new JSONArray();
            String path;
            VideoInfo info;
            long timeUs=0;
            for(int i=0;i< pathsList.length();i++){
                path = pathsList.getString(i);
                if(timeUsArray != null){
                    timeUs = timeUsArray.getLong(i);
                }
                info = createOneVideoInfo(path, null, null, timeUs);
                if (info != null) {
                    jsonArray.put(info.toJsonObject());
                } else {
                    LogUtil.e(TAG, "create video info error : " + path);
                }
            }
            if (mSRListener != null) {
                mSRListener.onRecordResult(requestCode, 0, jsonArray.toString());
            }
        }catch (Exception e){
            if (mSRListener != null) {
                mSRListener.onRecordResult(requestCode, -1, e.getMessage());
            }
        }
    }

    /**
     * 创建视频封面图片-设置视频文件路径，时间戳，是否缓存缩略图
     *
     * @param timeUs    视频时间戳
     */
    public byte[] createThumbnail(String videoFile, long timeUs, boolean isPersist,VideoInfo info) {
        // Returns PNG bytes, or the bytes of the saved image's path when isPersist is true.
        // Returns null when no frame or path can be produced or any step throws. When info is
        // given, its duration in seconds and file size are filled in as well.
        Bitmap thumbnailBitmap = null;
        ByteArrayOutputStream stream = null;
        FileOutputStream out = null;
        ParcelFileDescriptor parcelDestFile = null;
        byte[] thumbnailData = null;
        MediaMetadataRetriever thumbnailRetriever = new MediaMetadataRetriever();
        try {
            long statSize = 0 ;
            try{
                // The name is first tried as a content URI through the resolver. If that throws or
                // gives no descriptor, it is read as a plain file path, with its size from
                // File.length.
                Uri uri = Uri.parse(videoFile);
                parcelDestFile = mActivity.getContentResolver().openFileDescriptor(uri, "r");
                if (parcelDestFile != null) {
                    thumbnailRetriever.setDataSource(parcelDestFile.getFileDescriptor());
                    statSize = parcelDestFile.getStatSize();
                }else{
                    thumbnailRetriever.setDataSource(videoFile);
                    statSize = new File(videoFile).length();
                }
            }catch (Exception e) {
                thumbnailRetriever.setDataSource(videoFile);
                statSize = new File(videoFile).length();
            }
            // getFrameAtTime takes microseconds. If there is no frame at timeUs, the first frame
            // is tried before giving up.
            thumbnailBitmap = thumbnailRetriever.getFrameAtTime(timeUs);
            if(thumbnailBitmap == null){
                thumbnailBitmap = thumbnailRetriever.getFrameAtTime(0);
                if(thumbnailBitmap == null){
                    return thumbnailData;
                }
            }
            if(info != null){
                // The duration metadata is in milliseconds, so integer division gives whole
                // seconds: 65400 becomes 65. A missing value makes parsing throw, and the method
                // returns null.
                info.duration = (int)(Integer.parseInt(thumbnailRetriever.
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000);
                info.size = statSize;
            }


            // 获取UI配置文件中的配置
            float maxWidth = UserSettings.getInt(100016, DEFAULT_COVER_SIZE);
            float maxHeight = UserSettings.getInt(100017, DEFAULT_COVER_SIZE);
            // 按照尺寸对图片尺寸进行绽放
            final int realImageWidth = thumbnailBitmap.getWidth();
            final int realImageHeight = thumbnailBitmap.getHeight();

            // The image is scaled, keeping its aspect ratio, only when it exceeds both limits.
            // With the default 200 by 200 limits, a 1280 by 720 frame gives ratios 0.156 and
            // 0.278; the smaller wins and the frame becomes 200 by 113. A frame that is too large
            // in just one dimension stays unscaled.
            float widthRatio = maxWidth / realImageWidth;
            float heightRatio = maxHeight / realImageHeight;
            if (widthRatio < 1.0f && heightRatio < 1.0f) {
                float scaleRatio = Math.min(widthRatio, heightRatio);
                int targetWidth = Math.round(realImageWidth * scaleRatio);
                int targetHeight = Math.round(realImageHeight * scaleRatio);
                thumbnailBitmap = Bitmap.createScaledBitmap(thumbnailBitmap, targetWidth, targetHeight, true);
            }

            // 若是不存储在用户存储中，则将图片转化为二进制数组
            if (!isPersist) {
                stream = new ByteArrayOutputStream();
                thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                // 最后返回数组
                thumbnailData = stream.toByteArray();
            } else {
                // The image path is derived from the video path and the final size; a null path
                // ends the call with a null result.
                String imgFilePath = PathUtil.createImgPathFromVideoFile(videoFile, thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight());
                if (imgFilePath == null) {
                    LogUtil.e(TAG, "can not create thumbnail path");
                    return thumbnailData;
                }
                File imgFile = new File(imgFilePath);
                if (!imgFile.exists()) {
                    imgFile.createNewFile();
                }
                // 将图片保存到文件中，
                out = new FileOutputStream(imgFile);
                thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                // The caller gets the path as bytes, not the image itself.
                thumbnailData = imgFilePath.getBytes();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "createThumbnail :" + e.getMessage());
        }finally {
            // Cleanup runs on every exit, early returns included: the bitmap is recycled, the file
            // and descriptor are closed, and the retriever is released.
            try {
                if(thumbnailBitmap!=null){
                    thumbnailBitmap.recycle();
                }
                if (out != null) {
                    out.close();
                }
                if (parcelDestFile != null) {
                    parcelDestFile.close();
                }
                thumbnailRetriever.release();
            }catch (Exception e){
                LogUtil.e(TAG, e.getMessage());
            }
        }
        return thumbnailData;
    }

    /**
     * Builds a VideoInfo with a persisted cover, the sample hash and the current recording size.
     * It never returns null. If the cover is null, the String constructor throws and the exception
     * is logged; info comes back with md5 and size set but cover, path and timestamps unset.
     */
    private VideoInfo createOneVideoInfo(String localVideoPath, Timestamp[] originalTimeStamp, Timestamp[] trueTimeStamp, long timeUs) {
        VideoInfo info = new VideoInfo();
        try {
            byte[] cover = createThumbnail(localVideoPath, timeUs, true,info);
            info.md5 = getVideoChanceToMD5(localVideoPath);
            info.videoWidth = mVideoWidth;
            info.videoHeight = mVideoHeight;
            info.cover = new String(cover);
            info.localVideoPath = localVideoPath;
            info.originalTimeStamp = originalTimeStamp;
            info.trueTimeStamp = trueTimeStamp;
        } catch (Exception e) {
            LogUtil.e(TAG, "createOneVideoInfo : \r\n" + e.getMessage());
        }
        return info;
    }

    /**
     * Wraps a cut result: its destination path, requested and actual timestamps, and a cover taken
     * at time 0. Returns null only for a null descriptor.
     */
    public VideoInfo createOneVideoInfo(VideoCutAudioInfo cutInfo){
        if(cutInfo == null)
            return null;
        return createOneVideoInfo(cutInfo.destVideoPath,cutInfo.timestamps,cutInfo.actualTimestamps,0l);
    }

    /**
     * Passes a 512-byte sample of the file to SecurityUtil.encrypt instead of reading the whole
     * file. Files of at most 512 bytes are read in one call; larger files give their first 256
     * bytes and the 256 bytes starting 512 from the end. Returns null for a null path and the
     * empty string when reading fails.
     */
    public String getVideoChanceToMD5(String vFile) {
        if(vFile == null){
            LogUtil.e(TAG, "filePath is null");
            return null;
        }
        FileInputStream byteReader = null;
        String md5 = "";
        ParcelFileDescriptor parcelDestFile = null;
        try {
            // Uses the same content-URI-first, plain-path-fallback order as createThumbnail.
            try {
                Uri uri = Uri.parse(vFile);
                parcelDestFile = mActivity.getContentResolver().openFileDescriptor(uri, "r");
                if (parcelDestFile != null) {
                    byteReader = new FileInputStream(parcelDestFile.getFileDescriptor());
                }else{
                    File file = new File(vFile);
                    byteReader = new FileInputStream(file);
                }
            }catch (Exception ex){
                File file = new File(vFile);
                byteReader = new FileInputStream(file);
            }
            byte[] destBytes = new byte[DEFAULT_ENCRYPT_LENGTH * 2];
            int size = byteReader.available();
            if (size <= DEFAULT_ENCRYPT_LENGTH * 2) {
                byteReader.read(destBytes);
            } else {
                byteReader.read(destBytes, 0, DEFAULT_ENCRYPT_LENGTH);
                // For a 1000-byte file, 744 bytes remain after the first read. The skip moves 232
                // bytes to offset 488, and the second read takes bytes 488 to 743.
                byteReader.skip(byteReader.available() - DEFAULT_ENCRYPT_LENGTH * 2);
                byteReader.read(destBytes, DEFAULT_ENCRYPT_LENGTH, DEFAULT_ENCRYPT_LENGTH);
            }
            md5 = SecurityUtil.encrypt(destBytes);
        } catch (Exception e) {
            LogUtil.e(TAG, "getVideoChanceToMD5 : " + e.getMessage());
        }finally {
            try {
                // Errors while closing are swallowed; they cannot change the returned value.
                if (byteReader != null)
                    byteReader.close();
                if (parcelDestFile != null) {
                    parcelDestFile.close();
                }
            }catch (Exception e){
            }
        }
        return md5;
    }

    /**
     * Sends a result to the listener when one is set.
     */
    public void dispatchResult(int requestCode, int errorCode, String msg) {
        if (mSRListener != null) {
            mSRListener.onRecordResult(requestCode, errorCode, msg);
        }

    }
    /**
     * When the compat setting is off, no file is touched; the listener just gets status 0 with a
     * fixed message. Otherwise the gallery save runs on a new thread, and completion comes through
     * the caller's callback, not the listener.
     */
    public void scanSavedMediaFile(final int requestCode, final String path, final String albumName, final MediaScannerConnection.OnScanCompletedListener callback) {
        if (!DefaultSettings.getInstance().getCompatQT()) {
            mSRListener.onRecordResult(requestCode, 0, "moveVideoToAlbum");
        }else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    GalleryUtils.saveVideo2Gallery(mActivity, path, albumName, callback);
                }
            }).start();
        }

    }
}
