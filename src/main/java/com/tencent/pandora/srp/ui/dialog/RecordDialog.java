/*
 * Floating record panel that tracks a status of INIT, RECORDING, ENCODING or PREVIEW and hands all
 * view work to a RecordDialogUI created in the constructor. updateStatus stores the status at once
 * and posts the matching view change to the main thread. A listener registered from construction
 * until onDestroy turns record-status event 1000 into a preview plus a three-second status prompt,
 * and event 1001 into a reset to INIT. A main-looper handler applies progress, red-dot and prompt
 * messages, saving the red-dot flag each time.
 */
package com.tencent.pandora.srp.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.tencent.pandora.srp.R;
import com.tencent.pandora.srp.cache.DefaultSettings;
import com.tencent.pandora.srp.cache.SharedPreferences;
import com.tencent.pandora.srp.cache.UserSettings;
import com.tencent.pandora.srp.event.Event;
import com.tencent.pandora.srp.event.EventCenter;
import com.tencent.pandora.srp.event.EventParamsParser;
import com.tencent.pandora.srp.event.EventSource;
import com.tencent.pandora.srp.event.Observer;
import com.tencent.pandora.srp.media.record.ScreenRecordManager;
import com.tencent.pandora.srp.ui.component.MovableClickFloatPanel;
import com.tencent.pandora.srp.util.SRCommon;
import com.tencent.pandora.srp.util.log.LogUtil;

import java.io.File;

/**
 * 录制的悬浮窗<br>
 */

public class RecordDialog extends MovableClickFloatPanel {
    private String TAG = "PSR RecordDialog";
    private static final int WHAT_PROGRESS = 0;
    private static final int WHAT_RED_DOT = 1;
    private static final int WHAT_RECORD_FINISH = 2;
    /**
     * Static, so the red-dot flag is shared by every RecordDialog instance; entering INIT reloads
     * it from SharedPreferences.
     */
    private static boolean mIsRedDot = false;

    public enum  Status {
        INIT,
        RECORDING,
        ENCODING,
        PREVIEW
    }
    private RecordDialogUI mRecordDialogUI;
    /**
     * Counts the one-second ticks of the status prompt; reset to 0 for each new video path.
     */
    private int mRecordFinishWarnCount = 0;
    private boolean mIsFirstShow = false;
    private String mRecordVideoFile;

    public RecordDialog(Context context, RecordDialogUI.RecordStatusDialogListener recordStatusDialogListener) {
        super(context);
        // The listener is registered here rather than in onCreate, so events arrive even before
        // the panel is first shown.
        mRecordDialogUI = new RecordDialogUI(this, context, recordStatusDialogListener);
        registerAllListener();
    }

    /**
     * 设置首次显示标记，已标记时再次传入 true 会清除标记
     * @param firstShow
     */
    public void setShowType(boolean firstShow){
        if(firstShow && mIsFirstShow){
            mIsFirstShow = false;
        }else{
            mIsFirstShow = firstShow;
        }
    }

    /**
     * mPreviousStatus is only written on the main thread after a status has been shown, and
     * updateStatus uses it to decide whether ENCODING may be shown.
     */
    private Status mStatus = Status.INIT;
    private Status mPreviousStatus = Status.INIT;
    public void initRecord() {
        updateStatus(Status.INIT);
    }
    public void startRecord() {
        updateStatus(Status.RECORDING);
    }
    public void startEncoding() {
        updateStatus(Status.ENCODING);
    }

    public void startPreview(String filePath){
        mRecordDialogUI.startPreview(filePath);
    }

    public void updateWarningStatus(final String warnContent,final  int longTime){
        // Runs on the main thread, while updatePauseStatus and updateResumeStatus below call the
        // UI on the caller's thread.
        SRCommon.runOnMain(new Runnable() {
            @Override
            public void run() {
                mRecordDialogUI.updateWarningStatus(warnContent, longTime);
            }
        });
    }

    public void updatePauseStatus(){
        mRecordDialogUI.updatePauseStatus();
    }
    public void updateResumeStatus(){
        mRecordDialogUI.updateResumeStatus();
    }

    public Status getStatus(){
        return mStatus;
    }

    public void updateStatus(Status status) {
        // mStatus changes on the calling thread; the runnable shows the status it was posted with,
        // so two calls that land before the first runs are shown in order.
        mStatus = status;
        SRCommon.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Every status except INIT uses the started-record layout; the switch then fills
                // in the detail for the specific status.
                if(status != Status.INIT){
                    mRecordDialogUI.setStartRecordView();
                }else{
                    mRecordDialogUI.setInitRecordView();
                }
                switch (status){
                    case INIT:
                        mIsRedDot = SharedPreferences.getInstance().isRedDotShow();
                        mRecordDialogUI.updateRedDot(mIsRedDot);
                        break;
                    case RECORDING:
                        mRecordDialogUI.updateRecordingStatus();
                        break;
                    case ENCODING:
                        Log.i(TAG, "mPreStatus:"+mPreviousStatus);
                        // Encoding is shown only directly after RECORDING. The early return also
                        // skips updating mPreviousStatus, so INIT followed by ENCODING leaves it at
                        // INIT and shows nothing.
                        if(mPreviousStatus != Status.RECORDING){
                            return;
                        }
                        mRecordDialogUI.updateEncodingStatus();
                        break;
                    case PREVIEW:
                        mRecordDialogUI.updatePreviewStatus();
                        break;
                }
                mPreviousStatus = status;
            }
        });
    }

    protected void onCreate() {
        super.onCreate();
        setContentView(R.layout.psr_layout_float_record);
        // Places the panel from the default manual-recorder position and the position returned by
        // getRecordIconPositionByPreF.
        mRecordDialogUI.initPosition(DefaultSettings.getInstance().getDefaultManualRecorderPosition(),getRecordIconPositionByPreF());

        // 面板位置锁定时禁止拖动
        if (UserSettings.getBoolean(100005, false)) {
            lockMove();
        }
        // Called after setContentView and any move lock, so the UI helper receives the container
        // with the layout already set.
        mRecordDialogUI.onViewCreated(getViewContainer());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(mIsFirstShow){
            // Only reported while setShowType has left the first-show flag set; the flag is not
            // cleared here.
            ScreenRecordManager.getInstance().dispatchResult(1, 1005, "float record dialog showed");
        }
    }
    public void updateRedDot(boolean isShow) {
        mIsRedDot = isShow;
        sendMsg(WHAT_RED_DOT, isShow);
    }


    @SuppressLint("HandlerLeak")
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_PROGRESS:
                    // msg.obj must be an Integer; the value goes to the UI helper's progress wheel
                    // unchanged.
                    int progress = (int) msg.obj;
                    LogUtil.i(TAG, "progress =" + progress);
                    mRecordDialogUI.updateProgressWheel(progress);
                    break;
                case WHAT_RED_DOT:
                    boolean redDot = (boolean) msg.obj;
                    LogUtil.i(TAG, "redDot =" + redDot);
                    mIsRedDot = redDot;
                    mRecordDialogUI.updateRedDot(mIsRedDot);
                    SharedPreferences.getInstance().setOpenRedDot(mIsRedDot);
                    break;
                case WHAT_RECORD_FINISH:
                    // A self-reposting countdown: while fewer than 3 ticks have run, it shows the
                    // status view if hidden, lights the red dot and posts itself again after 1000
                    // ms. Starting from a count of 0, ticks run at 0 s, 1 s and 2 s, and the
                    // message at 3 s finds the count at 3 and hides the view. With no status view
                    // the chain stops.
                    if(mRecordDialogUI.getStatusView() != null){
                        if(mRecordFinishWarnCount >= 3){
                            mRecordDialogUI.updateInitRecordStatusView(false);
                        } else {
                            if(mRecordDialogUI.getStatusView().getVisibility() != View.VISIBLE){
                                mRecordDialogUI.updateInitRecordStatusView(true);
                                sendMsg(WHAT_RED_DOT, true);
                            }
                            mRecordFinishWarnCount++;
                            mainHandler.sendEmptyMessageDelayed(WHAT_RECORD_FINISH, 1000);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 发送消息
     *
     * @param what  消息标识
     * @param obj   消息内容
     */
    private void sendMsg(int what, Object obj) {
        // Message.obtain takes a message from the shared pool; the handler casts obj back, so its
        // type must fit the what value.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        mainHandler.sendMessage(msg);
    }

    private Observer mRecordStatusListener = new Observer() {
        @Override
        public void onNotify(Event event) {
            if (event != null) {
                if(event.what == 1000){
                    // The first event parameter is the video path; every "TMP" plus separator is
                    // removed, so for example a/TMP/b.mp4 becomes a/b.mp4.
                    String tmp = (String)EventParamsParser.parser(event.params,0);
                    String videoPath = tmp.replace("TMP"+ File.separator,"");
                    // A repeated path is ignored, so the same finish event does not restart the
                    // prompt; a new path resets the count, starts the preview if the path is
                    // non-empty and starts the countdown.
                    if (mRecordVideoFile == null || !mRecordVideoFile.equals(videoPath)) {
                        mRecordFinishWarnCount = 0;
                        mRecordVideoFile = videoPath;
                        if(mRecordVideoFile != null && !mRecordVideoFile.isEmpty()){
                            startPreview(mRecordVideoFile);
                        }
                        sendMsg(WHAT_RECORD_FINISH,null);
                    }
                } else if(event.what == 1001){
                    initRecord();
                }
            }
        }
    };

    /**
     * True while the listener is not registered; the guards in the two methods below keep add and
     * remove from running twice.
     */
    private boolean isRemove = true;

    private void removeAllListener() {
        if (!isRemove) {
            isRemove = true;
            EventCenter.removeObserver(mRecordStatusListener, new EventSource("RecordStatus"),
                    1000, 1001);
        }
    }

    private void registerAllListener() {
        if (isRemove) {
            isRemove = false;
            EventCenter.addUIObserver(mRecordStatusListener, "RecordStatus",
                    1000, 1001);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRecordDialogUI.onDestroy();
        // Pairs with the registration in the constructor; after this the panel no longer reacts to
        // events 1000 and 1001.
        removeAllListener();
    }

}
