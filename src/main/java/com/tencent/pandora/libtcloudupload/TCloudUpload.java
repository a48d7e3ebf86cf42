/*
 * Bridges upload requests from the host engine to TXUGCPublish and reports progress and results
 * back through the native nativePostUploadEvent call. Each upload gets an integer session id from
 * GetFreeId, and s_mapSession maps that id to its TXUGCPublish. The listener built for each
 * session carries the id and calls OnProgress and OnPublishComplete, which post events 900100 and
 * 900101, and OnPublishComplete returns the id to the free list. All state lives in static fields
 * with no locking.
 */
package com.tencent.pandora.libtcloudupload;

import android.content.Context;
import android.util.Log;

import com.tencent.pandora.libtcloudupload.videoupload.TXUGCPublish;
import com.tencent.pandora.libtcloudupload.videoupload.TXUGCPublishTypeDef;
import com.tencent.pandora.libtcloudupload.videoupload.impl.TXUGCPublishOptCenter;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 腾讯云上传
 */

public class TCloudUpload {
    private static final String TAG = "pandora TCloudUpload";
    public static final int UPLOAD_PROGRESS_EVENT = 900100;	//进度上传
    public static final int UPLOAD_FINISH_EVENT = 900101;	//上传完成

    //上传结构
    private static Context s_Context = null;
    /**
     * Ids returned by FreeId wait here; remove(0) hands out the earliest freed id first.
     */
    private static ArrayList<Integer> s_ListFreeSessionId = new ArrayList<>();
    /**
     * Next never-issued id; starting at 1 means 0 is never handed out.
     */
    private static int s_nBaseId = 1;
    private static Map<Integer,TXUGCPublish> s_mapSession = new HashMap<>();
    /**
     * Reuses a freed id before minting a new one, e.g. first calls return 1 and 2; after 1 is
     * freed the next call returns 1 again and s_nBaseId stays at 3.
     */
    private static int GetFreeId() {
        int nTempId = s_nBaseId;
        if(s_ListFreeSessionId.size() > 0) {
            nTempId = s_ListFreeSessionId.remove(0);
        } else {
            s_nBaseId++;
        }
        return  nTempId;
    }

    //上传当前进度
    public static void OnProgress(int nSessionId,int nProgress) {
        // The percent goes out as value1; progress events carry an empty string as value2.
        nativePostUploadEvent(UPLOAD_PROGRESS_EVENT,nSessionId,nProgress,"");
    }

    //上传结果
    public static void OnPublishComplete(int nSessionId,int nRetCode,String strMsg) {
        // StopUpload only takes a stopped session out of the map. Its id is freed here, when its
        // completion arrives, so no new upload can reuse the id while the stopped one still runs.
        FreeId(nSessionId);

        nativePostUploadEvent(UPLOAD_FINISH_EVENT,nSessionId,nRetCode,strMsg);
    }

    //释放session
    private static void FreeId(int nSessionId) {
        s_mapSession.remove(nSessionId);
        // Appends on every call, even if the id is already in the list.
        s_ListFreeSessionId.add(nSessionId);
    }

    public static void InitGlobalUpload(Context context) {
        // If this is never called, the first upload fills s_Context from
        // UnityPlayer.currentActivity instead.
        s_Context = context;
    }

    public static void PrepareUpload(String strSignature) {
        // Forwards the signature to the shared TXUGCPublishOptCenter instance; it needs no session
        // and touches none of this class's state.
        TXUGCPublishOptCenter.getInstance().prepareUpload(strSignature);
    }

    /**
     * Returns the session id whatever publishVideo returns; a nonzero code is only logged, and the
     * session stays in the map.
     */
    public static int UploadVideoFile(String strSignature,String strVideoPath,String strCoverPath,boolean beEnableResume,boolean beEnableHttps,String strFileName) {
        int nSessionId = GetFreeId();
        if(s_Context == null) {
            // Needs UnityPlayer.currentActivity to be non-null at this point.
            s_Context = UnityPlayer.currentActivity.getApplicationContext();
        }

        // The id suffix gives each publisher its own name.
        TXUGCPublish videoPublish = new TXUGCPublish(s_Context, "independence_android_" + nSessionId);
        // Registered before publishing starts, so StopUpload can find the session while it runs.
        s_mapSession.put(nSessionId,videoPublish);
        TCloudUploadListener listener = new TCloudUploadListener(nSessionId);

        //设置上传进程监听
        videoPublish.setListener(listener);

        //填充上传参数
        TXUGCPublishTypeDef.TXPublishParam param = new TXUGCPublishTypeDef.TXPublishParam();
        param.signature = strSignature;                       //获取的上传签名
        param.videoPath = strVideoPath;                       //本地视频文件路径
        param.coverPath = strCoverPath;                       //本地封面文件路径
        param.enableResume = beEnableResume;
        param.enableHttps = beEnableHttps;
        param.fileName = strFileName;

        //开始上传
        int publishCode = videoPublish.publishVideo(param);
        if (publishCode != 0) {
            Log.e(TAG, "UploadVideoFile error not found publishCode id: " + publishCode);
        }

        return nSessionId;
    }

    /**
     * Always returns 0, whether or not the id was found.
     */
    public static int StopUpload(int nSessionId) {

        if(s_mapSession.containsKey(nSessionId)) {
            TXUGCPublish upSession = s_mapSession.get(nSessionId);
            upSession.canclePublish();
            s_mapSession.remove(nSessionId);
        } else {
            Log.e(TAG, "StopUpload error not found session id: " + nSessionId);
        }

        return 0;
    }

    /**
     * Same flow as UploadVideoFile but with TXMediaPublishParam, which takes no cover path, and
     * with TCloudUploadMediaListener, so results report mediaType media.
     */
    public static int UploadMediaFile(String strSignature,String mediaPath,boolean beEnableResume,boolean beEnableHttps,String strFileName) {
        int nSessionId = GetFreeId();
        if(s_Context == null) {
            s_Context = UnityPlayer.currentActivity.getApplicationContext();
        }

        TXUGCPublish videoPublish = new TXUGCPublish(s_Context, "independence_android_" + nSessionId);
        s_mapSession.put(nSessionId,videoPublish);
        TCloudUploadMediaListener listener = new TCloudUploadMediaListener(nSessionId);

        //设置上传进程监听
        videoPublish.setListener(listener);

        //填充上传参数
        TXUGCPublishTypeDef.TXMediaPublishParam param = new  TXUGCPublishTypeDef.TXMediaPublishParam();
        param.signature = strSignature;                       //获取的上传签名
        param.mediaPath = mediaPath;
        param.enableResume = beEnableResume;
        param.enableHttps = beEnableHttps;
        param.fileName = strFileName;

        //开始上传
        int publishCode = videoPublish.publishMedia(param);
        if (publishCode != 0) {
            Log.e(TAG, "UploadVideoFile error not found publishCode id: " + publishCode);
        }

        return nSessionId;
    }

    /**
     * Implemented in the library loaded by the static block; eventType is UPLOAD_PROGRESS_EVENT or
     * UPLOAD_FINISH_EVENT.
     */
    public static native void nativePostUploadEvent(int eventType, int sessionId, int value1, String value2);

    static {
        // Runs on class initialization, before any native call; if the library cannot be loaded,
        // initializing the class fails.
        System.loadLibrary("TCUpload");
    }
}
