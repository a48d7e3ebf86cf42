/*
 * Public entry point of the screen recorder. The host calls initScreenRecord with its main
 * activity first, which keeps it in static state and hooks lifecycle callbacks that pause, resume
 * and stop recording. A listener set through either setScreenRecordListener overload wraps the
 * caller's callback, so each result first updates the recording state in RecorderTypeMgr and, on a
 * successful stop, is rewritten into video info JSON. Start and stop calls check RecorderTypeMgr
 * before delegating to the recording manager, settings calls only store values in UserSettings,
 * and the host must forward activity result, focus and permission callbacks here for the recorder
 * service to start.
 */
package com.tencent.pandora.srp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.tencent.pandora.srp.cache.DefaultSettings;
import com.tencent.pandora.srp.cache.UserSettings;
import com.tencent.pandora.srp.media.record.ScreenRecordManager;
import com.tencent.pandora.srp.sdk.VideoCutAudioInfo;
import com.tencent.pandora.srp.ui.SrpUIController;
import com.tencent.pandora.srp.util.GalleryUtils;
import com.tencent.pandora.srp.util.PermissionUtil;
import com.tencent.pandora.srp.util.SRCommon;
import com.tencent.pandora.srp.util.Utility;
import com.tencent.pandora.srp.util.log.LogUtil;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 对外接口
 */
public final class ScreenRecordAssistant {

  private static final String TAG = "PSR ScreenRecordAssistant";

  /**
   * Sentinel meaning no native callback pointer was given; results then go to the Unity message
   * receiver instead.
   */
  private static final long INVALID_FUNCTION_POINTER = -1;

  private static final String UNITY_MESSAGE_RECEIVER = "SRMessageReceiver";

  private static final String UNITY_MESSAGE_RECEIVER_METHOD = "onRecordResult";

  /**
   * Set by initScreenRecord; some methods check it and return early before init, others pass it on
   * as is.
   */
  private static Activity mMainActivity;

  /**
   * Wrapped listener built by setScreenRecordListener; the lifecycle hooks check it for null, but
   * the permission and album paths call it directly, so a listener must be set before using them.
   */
  private static OnRecordListener mSRListener;

  private static final String ANDROID_PERMISSION_PREFIX = "android.permission.";

  /**
   * Becomes true on the first focus gain; only later focus gains can start the recorder service.
   */
  private static boolean mIsReadyStartRecorder = false;

  /**
   * Set by an OK activity result, cleared when the game activity pauses and once the service
   * starts, so one grant starts the service at most once.
   */
  private static boolean mIsActivityResultReady = false;

  /**
   * Declared native; receives each result together with the pointer given to
   * setScreenRecordListener(long).
   */
  static native void nativeOnRecordResult(int eventID, int errorCode, String extraInfo,
      long functionPtr);

  /**
   * @param gameActivity 游戏主Activty
   */
  public static void initScreenRecord(Activity gameActivity) {

    // Fails fast because the lifecycle hooks compare against this activity and later calls use it.
    if (gameActivity == null) {

      throw new NullPointerException("gameActivity must not be NULL");
    }

    mMainActivity = gameActivity;
    SRCommon.setGameActivity(gameActivity);
    ScreenRecordManager.getInstance().setGameActivity(gameActivity);

    // These callbacks fire for every activity of the app, so each hook first filters for the game
    // activity.
    gameActivity.getApplication().registerActivityLifecycleCallbacks(
        new Application.ActivityLifecycleCallbacks() {
          // Reports the lifecycle step as event 5 with codes 1 to 4 (started, resumed, paused,
          // stopped) and returns whether the activity is the game activity, so the caller acts
          // only for it.
          private boolean handleCallback(Activity activity, int errCode, String msg) {
            if (activity == gameActivity) {
              if (mSRListener != null) {
                mSRListener.onRecordResult(5,errCode,msg);
              }
              return true;
            }
            return false;
          }

          @Override
          public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
          }

          @Override
          public void onActivityStarted(Activity activity) {
            handleCallback(activity, 1, "onActivityStarted");
          }

          @Override public void onActivityResumed(Activity activity) {
            if(handleCallback(activity,2,"onActivityResumed")) {
              ScreenRecordManager.getInstance().resumeRecord();
            }
          }

          @Override public void onActivityPaused(Activity activity) {

            // Any flag left from an earlier grant is dropped here; onActivityResult, which arrives
            // after this pause, sets it again.
            if(handleCallback(activity,3,"onActivityPaused")) {
              //暂停, 不论是录制情况下,还是弹出授权页面等activity.
              mIsActivityResultReady = false;
            }
          }

          @Override public void onActivityStopped(Activity activity) {
            // Recording is paused on stop rather than on pause, so it keeps running while another
            // window only partly covers the game.
            if(handleCallback(activity,4,"onActivityStopped")) {
              //暂停录制
              ScreenRecordManager.getInstance().pauseRecord();
            }

          }

          @Override
          public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
          }

          // No lifecycle event is reported here; recording is just stopped when the game activity
          // is destroyed.
          @Override public void onActivityDestroyed(Activity activity) {
            if (gameActivity == activity) {
              ScreenRecordManager.getInstance().stopRecord();
            }
          }
        });
  }

  /**
   * 设置供C++回调的函数指针, 为-1时通过Unity消息回调
   */
  public static void setScreenRecordListener(final long listenerPtr) {

    // Builds a listener that routes each result either to the Unity message receiver or to native
    // code, then installs it through the Java overload so the same state update and stop rewriting
    // apply.
    setScreenRecordListener(new OnRecordListener() {
      @Override
      public void onRecordResult(int eventID, int errorCode, String extraInfo) {

        try {
          try {
            // With the sentinel, the result goes by reflection as a JSON string with eventID,
            // errorCode and extraInfo to SRMessageReceiver.onRecordResult, so no compile-time
            // Unity dependency is needed.
            if (listenerPtr == INVALID_FUNCTION_POINTER) {
              Class<?> unityClz = Class.forName("com.unity3d.player.UnityPlayer");
              Method method = unityClz.getMethod("UnitySendMessage", String.class, String.class,
                  String.class);

              JSONObject object = new JSONObject();
              object.put("eventID", eventID);
              object.put("errorCode", errorCode);
              object.put("extraInfo", extraInfo);

              method.invoke(null, UNITY_MESSAGE_RECEIVER, UNITY_MESSAGE_RECEIVER_METHOD,
                  object.toString());
            } else {
              nativeOnRecordResult(eventID, errorCode, extraInfo, listenerPtr);
            }
          } catch (Exception e) {
            // If reflection fails, for example when the Unity class is absent, the result falls
            // back to the native callback even with the sentinel pointer; the outer catch only
            // logs if that also throws.
            nativeOnRecordResult(eventID, errorCode, extraInfo, listenerPtr);
          }
        } catch (Exception e) {
          LogUtil.e(TAG, e.getMessage());
        }
      }
    });
  }

  /**
   * 设置Java版本回调函数
   */
  public static void setScreenRecordListener(final OnRecordListener listener) {
    // Replaces any earlier listener; the wrapper is kept for the lifecycle and permission paths
    // and also handed to the recording manager.
    mSRListener = new OnRecordListener() {
      @Override
      public void onRecordResult(int eventID, int errorCode, String extraInfo) {

        try {
          LogUtil.d(TAG, "eventID : " + eventID + ", " + "errorCode : " + errorCode
              + ", " + "extraInfo : " + extraInfo);

          // State is updated before the caller sees the result, so isRecording already reflects it
          // inside the callback.
          RecorderTypeMgr.updateRecordStatus(eventID, errorCode);

          // 停止录制成功时, 将结果转换为视频信息
          if (eventID == 2) {
            // On a successful stop, extraInfo arrives as JSON with type and dest and is replaced
            // by full video info JSON. Example: {"type":1,"dest":"/x.mp4"} becomes the
            // toJsonObject output of the VideoInfo the manager builds for /x.mp4, with type set to
            // 1.
            if (errorCode == 1000) {
              JSONObject object = new JSONObject(extraInfo);
              int type = object.getInt("type");
              String dest = object.getString("dest");

              VideoCutAudioInfo cutAudioInfo = new VideoCutAudioInfo(dest);
              VideoInfo videoInfo = ScreenRecordManager.getInstance().createOneVideoInfo(cutAudioInfo);
              videoInfo.type = type;

              extraInfo = videoInfo.toJsonObject().toString();
            }
          }

          listener.onRecordResult(eventID, errorCode, extraInfo);
        } catch (Exception e) {
          // A parse failure skips the caller's listener for this result, and an exception thrown
          // by that listener is only logged.
          LogUtil.e(TAG, e.getMessage());
        }
      }
    };

    ScreenRecordManager.getInstance().setOnRecordListener(mSRListener);
  }

  /**
   * 提供给外部调用
   */
  public static void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Any non-OK result, such as a denied screen capture request, leaves the service unable to
    // start on the next focus gain.
    mIsActivityResultReady = (Activity.RESULT_OK == resultCode);

    ScreenRecordManager.getInstance().onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Android6.0新增获取相关权限
   */
  public static void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    ScreenRecordManager.getInstance()
        .onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * 获得焦点且授权结果就绪时启动录制服务
   */
  public static void onRecorderTrigger(boolean hasFocus) {
    // The first focus gain only arms the trigger; after that, each focus gain with a pending OK
    // result starts the service and consumes the result. Example: focus, then OK result, then
    // focus starts it; another focus without a new result does nothing.
    if (hasFocus) {

      if (mIsReadyStartRecorder) {
        if (mIsActivityResultReady) {
          ScreenRecordManager.getInstance().startRecorderService();
          mIsActivityResultReady = false;
        }
      } else {
        mIsReadyStartRecorder = true;
      }
    }
  }

  // 保留接口, 不再生效
  public static void setAlbumName(String albumName) {
  }

  //查询SDK目前是否获得该动态权限//0和-17
  public static int checkSDKPermission(String permission) {
    // Below Android 6.0 permissions are granted at install time, so 0 is returned without
    // checking; otherwise 0 means granted and -17 not granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return 0;
    }
    // The caller passes the short name, such as CAMERA, and the android.permission. prefix is
    // added here.
    return PermissionUtil.hasPermission(mMainActivity, (ANDROID_PERMISSION_PREFIX + permission))
        ? 0
        : -17;
  }

  //向SDK请求获取某个动态权限
  public static void requestSDKPermission(final int eventID, final String permission) {
    // Result text is built by concatenation, e.g. {"permission":"CAMERA","isGrant":true}.
    final String resultPrefix = "{\"permission\":\"" + permission + "\",\"isGrant\":";

    // Before Android 6.0 the grant is reported at once with code 0, without asking the user.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      mSRListener.onRecordResult(eventID, 0, resultPrefix + true + "}");
      return;
    }
    PermissionUtil.checkSystemPermission(mMainActivity,
        new PermissionUtil.OnCheckPermissionListener() {
          @Override public void onResult(String permission, boolean isGrant) {

            // Uses the same codes as checkSDKPermission: 0 when granted, -17 otherwise.
            mSRListener.onRecordResult(eventID, isGrant? 0:-17, resultPrefix + isGrant + "}");
          }
        }, ANDROID_PERMISSION_PREFIX + permission);
  }

  /**
   * 视频录制服务判断当前是否在录制中
   */
  public static boolean isRecording() {
    return RecorderTypeMgr.isRecording();
  }

  //是否录屏对话框展示中
  public static boolean isRecorderDialogShow() {
    return SrpUIController.getInstance().isShowed();
  }

  //开始录屏
  public static boolean startRecorder() {
    // Refused while a session is starting or running, returning false without calling the manager;
    // otherwise records with the moment type.
    if (RecorderTypeMgr.toggleVideoStart()) {
      ScreenRecordManager.getInstance().startRecord(RecorderTypeMgr.TYPE_MOMENT);
      return true;
    }
    return false;
  }

  //停止录屏
  public static void stopRecorder() {
    // toggleVideoEnd always returns true, so the stop is always forwarded, even when nothing is
    // recording.
    if (RecorderTypeMgr.toggleVideoEnd()) {
      ScreenRecordManager.getInstance().stopRecord();
    }
  }

  //设置清晰度级别
  public static void setVideoQuality(int flag) {
    // Only stores the flag in UserSettings; nothing here checks its range.
    UserSettings.put(100001, flag);
  }

  //场景音
  public static void enableInGameAudio(boolean enable) {
    UserSettings.put(100008, enable);
  }

  //混入背景音
  public static void enableBgmMix(boolean enable) {
    UserSettings.put(100004, enable);
  }

  //生成集锦视频
  public static void generateMomentsVideo(final String videoMomentsInfo) {
    ScreenRecordManager.getInstance().generateMomentVideo(videoMomentsInfo);
  }

  //设置封面尺寸
  public static void setCoverSize(int width, int height) {
    // Width and height are stored under separate keys; nothing here validates them.
    UserSettings.put(100017, height);
    UserSettings.put(100016, width);
  }

  //后期处理
  public static void generateVideoCover(final int eventID, final String videoPaths) {
    // Same manager call as getVideoMd5, differing only in passing true.
    ScreenRecordManager.getInstance().generatePandoraJson(eventID, videoPaths, true);
  }

  //水印
  public static void setWatermark(String watermarkPath, float x, float y) {
    UserSettings.put(100018, watermarkPath);
    UserSettings.put(100019, x);
    UserSettings.put(100020, y);
  }

  //显示录屏对话框
  public static void showRecorderDialog(float x, float y) {
    // The dialog is shown only when a new session may start, and the check itself moves the state
    // to start.
    if (RecorderTypeMgr.toggleVideoStart() && mMainActivity != null) {
      SrpUIController.getInstance().showRecordDialog(mMainActivity, true, x, y);
    }
  }

  //关闭录屏对话框
  public static void closeRecorderDialog() {
    // The state is reset to idle first in every case; recording is stopped only if the dialog was
    // actually dismissed.
    if (RecorderTypeMgr.toggleVideoEnd() && SrpUIController.getInstance().dismissRecordDialog()) {
      ScreenRecordManager.getInstance().stopRecord();
    }
  }

  //更新录制小红点
  //  visible：(true开始闪烁,false停止闪烁)
  public static void updateRedDot(boolean visible) {
    SrpUIController.getInstance().updateRecordRedDot(visible);
  }

  //锁定录屏按钮位置
  public static void lockRecorderPosition() {
    // The lock flag is stored in settings as well as applied to the current dialog.
    UserSettings.put(100005, true);
    SrpUIController.getInstance().lockManualRecorderDialog();
  }

  //取消锁定录屏按钮位置
  public static void unLockRecorderPosition() {
    UserSettings.put(100005, false);
    SrpUIController.getInstance().unLockManualRecorderDialog();
  }

  //查询剩余磁盘空间
  public static int getFreeDiskSpace() {
    // Available external space in MB, narrowed to int.
    return (int) Utility.Space.getExternalAvailableSpaceInMB();
  }

  //从相册删除资源
  public static void deleteVideoByAlbum(final int eventID, final String albumName,
      final String videoPath) {
    // With the compat setting off, success is reported at once without deleting anything; with it
    // on, the file is deleted by path and no result is sent here.
    final boolean compatQT = DefaultSettings.getInstance().getCompatQT();
    if (!compatQT) {
      mSRListener.onRecordResult(eventID, 0, "deleteVideoByAlbum");
    } else {
      GalleryUtils.deleteVideoWithUri(mMainActivity, videoPath);
    }
  }

  //存储视频到相册
  //【注意】: 相册路径名称尽量占用小，并且不要带平台等字眼
  public static void moveVideoToAlbum(final int eventID, final String albumName,
      final String videoPath) {
    // The result comes from the media scan: the content uri string on success, or -911 with empty
    // text when the scan gives no uri.
    ScreenRecordManager.getInstance()
        .scanSavedMediaFile(eventID, videoPath, albumName,
            new MediaScannerConnection.OnScanCompletedListener() {
              @Override public void onScanCompleted(String path, Uri uri) {
                if (null != uri) {
                  mSRListener.onRecordResult(eventID, 0, uri.toString());
                } else {

                  mSRListener.onRecordResult(eventID, -911, "");
                }
              }
            });
  }

  //取视频的md5
  //resultcode:参考错误码
  public static void getVideoMd5(final int eventID, final String videoPath) {
    ScreenRecordManager.getInstance().generatePandoraJson(eventID, videoPath, false);
  }

  //获取视频信息
  public static void getVideoInfo(int eventID, String videoPath) {
    ScreenRecordManager.getInstance().generateVideoInfoJson(eventID, videoPath);
  }

  /**
   * Returns a JSON string of API level, model, manufacturer, brand and a fixed SDK version string;
   * a put failure is logged and the partly filled object returned.
   */
  public static String getDeviceInfo() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("SystemVersion", android.os.Build.VERSION.SDK_INT);
      jsonObject.put("DeviceType", android.os.Build.MODEL);
      jsonObject.put("Manufacturer", android.os.Build.MANUFACTURER);
      jsonObject.put("Brand", android.os.Build.BRAND);
      jsonObject.put("SdkVersion", "6.0.10");
    } catch (Exception e) {
      LogUtil.e(TAG, e.getMessage());
    }
    return jsonObject.toString();
  }

  public static void notifySpaceNotEnough() {
    if (mMainActivity == null) {
      LogUtil.e(TAG, "please invoke init first");
      return;
    }
    // Needs init for the resources; the text is passed to the record dialog along with the value
    // 3.
    String warning = mMainActivity.getResources().getString(R.string.psr_space_not_enough_tips);
    SrpUIController.getInstance().updateRecordDialogWarn(warning, 3);
  }

  public static int getFdFromUri(String uri) {
    if (mMainActivity == null) {
      LogUtil.e(TAG, "please initial first");
      return -1;
    }
    // Returns -1 before init, otherwise whatever the gallery helper returns for the uri.
    return GalleryUtils.accessVideoFromUri(mMainActivity, uri);
  }

  public static void setVideoOrientation(int orientation) {
    // Orientation changes are ignored while the state is running, so a session keeps the
    // orientation it started with.
    if (!isRecording()) {
      UserSettings.put(100021, orientation);
    }
  }
}
