/*
 * Floating panel with back, record and video-manager buttons, a loading indicator for the record
 * button, a progress wheel and a red dot. onClick and other code post messages through sendMsg to
 * a main-looper handler, which updates the wheel or the red dot on the UI thread and saves the
 * red-dot flag. Pressing record subscribes an observer to record-status events 1002 and 1003. When
 * either arrives, the panel finishes and SrpUIController shows the record dialog, for recording on
 * 1002 and through showRecordDialog on 1003. onDestroy saves the red-dot flag and removes that
 * observer.
 */
package com.tencent.pandora.srp.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tencent.pandora.srp.R;
import com.tencent.pandora.srp.RecorderTypeMgr;
import com.tencent.pandora.srp.cache.SharedPreferences;
import com.tencent.pandora.srp.cache.UserSettings;
import com.tencent.pandora.srp.event.Event;
import com.tencent.pandora.srp.event.EventCenter;
import com.tencent.pandora.srp.event.EventSource;
import com.tencent.pandora.srp.event.Observer;
import com.tencent.pandora.srp.media.record.ScreenRecordManager;
import com.tencent.pandora.srp.ui.SrpUIController;
import com.tencent.pandora.srp.ui.component.MovableClickFloatPanel;
import com.tencent.pandora.srp.ui.component.ProgressWheel;
import com.tencent.pandora.srp.util.log.LogUtil;

/**
 * 扩展浮窗<br>
 */
public class ExpandDialog extends MovableClickFloatPanel implements View.OnClickListener{
    private String TAG = "PSR ExpandDialog";
    private static final int WHAT_PROGRESS = 0;
    private static final int WHAT_RED_DOT = 1;

    private ImageView mBtn_record;
    private ProgressBar mRecordStatusLoadProgress;
    private ProgressWheel mProgressWheel;

    private ImageView mRedDot;
    /**
     * Static, so the flag is shared by every ExpandDialog instance; onCreate reloads it from
     * SharedPreferences.
     */
    private static boolean mIsRedDot = false;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_PROGRESS:
                    // msg.obj must be an Integer here; 360 or more hides the wheel, e.g. 360 hides
                    // it while 90 shows it at 90.
                    int progress = (int) msg.obj;
                    LogUtil.i(TAG, "progress =" + progress);
                    if (mProgressWheel != null) {
                        if (progress >= 360) {
                            mProgressWheel.setVisibility(View.INVISIBLE);
                        } else {
                            mProgressWheel.setVisibility(View.VISIBLE);
                            mProgressWheel.setProgress(progress);
                        }
                    }
                    break;
                case WHAT_RED_DOT:
                    boolean redDot = (boolean) msg.obj;
                    LogUtil.i(TAG, "redDot =" + redDot);
                    mIsRedDot = redDot;
                    if(mIsRedDot){
                        // mRedDot is only looked up in onCreate, so a red-dot message must not be
                        // handled before the panel's view has been created.
                        mRedDot.setVisibility(View.VISIBLE);
                    }else{
                        mRedDot.setVisibility(View.GONE);
                    }
                    SharedPreferences.getInstance().setOpenRedDot(mIsRedDot);
                    break;
            }
        }
    };

    private Context mContext;
    public ExpandDialog(Context context){
        super(context);
        mContext = context;
    }

    public void show() {
        super.show();
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        setContentView(R.layout.psr_layout_float_record_expand);

        findViewById(R.id.ic_back).setOnClickListener(this);
        mBtn_record = (ImageView)findViewById(R.id.btn_record);
        mBtn_record.setOnClickListener(this);
        findViewById(R.id.btn_videomanager).setOnClickListener(this);

        mRecordStatusLoadProgress = (ProgressBar)findViewById(R.id.record_loading_icon);
        //扩展dialog进度条
        mProgressWheel = (ProgressWheel)findViewById(R.id.pb_progress);

        mRedDot = (ImageView)findViewById(R.id.red_dot);
        mIsRedDot = SharedPreferences.getInstance().isRedDotShow();
        if (mIsRedDot) {
            mRedDot.setVisibility(View.VISIBLE);
        } else {
            mRedDot.setVisibility(View.GONE);
        }
        // 录制按钮 loading
        setRecordStatusDialogLoading(false);
        setFinishOnTouchOutside(true);

        // 面板位置锁定时禁止拖动
        if (UserSettings.getBoolean(100005, false)) {
            lockMove();
        }
    }

    public void setRecordStatusDialogLoading(boolean flag) {
        int dspFlag = flag ? View.VISIBLE : View.GONE;
        mRecordStatusLoadProgress.setVisibility(dspFlag);
        // While loading, the record button ignores clicks, so a second start cannot be requested.
        mBtn_record.setClickable(!flag);
    }

    //防止连点的情况产生
    public void onClick(final View v) {
        // Each clicked button is disabled for 500 ms, so a quick double tap runs its action only
        // once.
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 500);

	    int id = v.getId();
        if(id == R.id.ic_back) {
            finish();
            SrpUIController.getInstance().showRecordDialog(mContext,false);
        } else if(id == R.id.btn_record) {
            // The observer is added only when recording is requested, so this panel closes itself
            // only for start or stop events that follow a record click.
            EventCenter.addUIObserver(
                    mRecordStateListener,
                    "RecordStatus",
                    1002,
                    1003);
            ScreenRecordManager.getInstance().startRecord(RecorderTypeMgr.TYPE_MANUAL);
        } else if(id == R.id.btn_videomanager) {
            //用户点击后去掉小红点
            sendMsg(WHAT_RED_DOT, false);
            // Result 4 is passed on after the red dot has been cleared by the message just sent,
            // which also saves false.
            ScreenRecordManager.getInstance().dispatchResult(4, 0, "");
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the panel closes only through its buttons, a touch outside
        // it or a record-status event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private Observer mRecordStateListener = new Observer() {
        @Override
        public void onNotify(Event event) {
            // Null events are ignored, as are any ids other than 1002 and 1003.
            if (event != null) {
                switch (event.what) {
                    // 开始录制
                    case 1002:
                        finish();
                        SrpUIController.getInstance().showRecordDialogForRecording(mContext);
                        break;
                    // 停止录制
                    case 1003:
                        finish();
                        SrpUIController.getInstance().showRecordDialog(mContext,false);
                        break;
                }
            }
        }
    };

    public void sendMsg(int what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    public void updateRedDot(boolean isShow) {
        // The field changes at once on the calling thread, while the view and the saved preference
        // change later, when the handler runs.
        mIsRedDot = isShow;
        sendMsg(WHAT_RED_DOT, isShow);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the flag as it stands at close time, including a value set by updateRedDot whose
        // message has not run yet.
        SharedPreferences.getInstance().setOpenRedDot(mIsRedDot);
        EventCenter.removeObserver(mRecordStateListener, new EventSource("RecordStatus"), 1002,
                1003);
    }
}
