/*
 * Tracks the recording state in one static field shared by all callers, and defines the recording
 * type codes. Start and end requests move the state between idle, start and end. Recorder
 * callbacks passed to updateRecordStatus set it to running, idle or end. isRecording reports true
 * only for the running state.
 */
package com.tencent.pandora.srp;

import com.tencent.pandora.srp.util.log.LogUtil;

/**
 * 新对外接口对录制类型的管理类
 */

public class RecorderTypeMgr {

    private static final String TAG = "PSR RecorderTypeMgr";

    //目前处于未开始录制状态
    public static final int TYPE_RECORD_IDLE = 100;
    //手动触发开始录制
    public static final int TYPE_RECORD_START = 101;
    //录制进行中
    public static final int TYPE_RECORD_RUNNING = 102;
    //录制已经结束
    public static final int TYPE_RECORD_END = 103;

    //当前录制状态
    public static int mCurVideoStatus = TYPE_RECORD_IDLE;

    //没有录制
    public static final int NOT_RECORDER = -1;
    //moment视频类型
    public static final int TYPE_MOMENT = 1;
    //手动录制
    public static final int TYPE_MANUAL = 2;
    //判定服触发的录制
    public static final int TYPE_JUDGEMENT = 3;
    //AR 触发录制
    public static final int TYPE_AR = 4;


    //裁剪合并过的视频
    public static final int TYPE_CUT_MERGE = 5;

    public static final int TYPE_OTHER = 6;

    public static final int TYPE_IMG = 7;

    /**
     * @return true 重置录制状态
     */

    public static boolean toggleVideoStart() {
        LogUtil.d(TAG, "mCurVideoStatus " + mCurVideoStatus);
        // A new start is accepted only from idle or from a finished recording; while starting or
        // running it returns false, so a second start request during a session is refused.
        if (mCurVideoStatus == TYPE_RECORD_IDLE || mCurVideoStatus == TYPE_RECORD_END) {
            mCurVideoStatus = TYPE_RECORD_START;
            return true;
        }

        return false;
    }

    /**
     * 恢复为未开始录制状态
     */

    public static boolean toggleVideoEnd() {
        // Always resets to idle and returns true, whatever the current state, so callers that test
        // the result always go on to stop.
        mCurVideoStatus = TYPE_RECORD_IDLE;
        return true;
    }

    // eventID 1: 开始录制, 2: 停止录制; errorCode 1002: 录制实际开始
    public static void updateRecordStatus(int eventID, int errorCode) {
        if (eventID == 1) {
            // Event 1 with 1002 means recording really began; any other start code drops the state
            // back to idle, so a later start is allowed again.
            if (errorCode == 1002) {
                mCurVideoStatus = TYPE_RECORD_RUNNING;
            } else {
                mCurVideoStatus = TYPE_RECORD_IDLE;
            }
        } else if (eventID == 2) {
            // Any stop event ends the session regardless of its code; other event ids leave the
            // state unchanged.
            mCurVideoStatus = TYPE_RECORD_END;
        }
    }

    public static boolean isRecording() {
        return mCurVideoStatus == TYPE_RECORD_RUNNING;
    }

}
