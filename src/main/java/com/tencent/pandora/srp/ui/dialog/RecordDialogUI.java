/*
 * Drives the views of the floating record button through each stage: idle, recording, encoding and
 * preview. Every update method switches the button image, label, progress ring or preview for one
 * stage. A main-thread Handler runs two runnables: a once-a-second tick that writes the elapsed
 * mm:ss time, and a timer that ends a temporary warning. Pause and resume freeze and then shift
 * the recording start, so paused time stays out of the clock. onViewCreated must run first,
 * because the update methods use the views it looks up.
 */
package com.tencent.pandora.srp.ui.dialog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.pandora.srp.R;
import com.tencent.pandora.srp.media.record.ScreenRecordManager;
import com.tencent.pandora.srp.ui.component.ProgressWheel;

import java.util.Locale;

/**
 * The views of the floating record button: the button with its label (REC, the recording time,
 * or a saving mark), the progress ring, the red dot, the cover of the last video and a status
 * line for warnings.
 */
public class RecordDialogUI {

    /** What a tap on the record button asks for. */
    public interface RecordStatusDialogListener {
        void onExpand();

        void onStopRecord();
    }

    private final RecordDialog mDialog;
    private final Context mContext;
    private final RecordStatusDialogListener mListener;
    /**
     * Bound to the main looper, so the runnables below always run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ImageView mButton;
    private TextView mButtonText;
    private ProgressWheel mWheel;
    private ImageView mRedDot;
    private ImageView mPreview;
    private TextView mStatusView;
    /**
     * The elapsed-realtime start of recording, moved later on resume by the paused span;
     * mPauseStartMs holds the moment the current pause began.
     */
    private long mRecordStartMs;
    private long mPauseStartMs;
    private boolean mPaused;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // While paused, the clock uses the pause start, so the label stays fixed. For example,
            // started at 10000 ms, paused at 70000 and resumed at 90000, the start becomes 30000.
            // At 95000 the label shows (95000 - 30000) / 1000 = 65 s as 01:05.
            long now = mPaused ? mPauseStartMs : SystemClock.elapsedRealtime();
            long s = (now - mRecordStartMs) / 1000;
            // Locale.US keeps ASCII digits whatever the device language. Minutes are not capped,
            // so at 3660 s the label shows 61:00.
            mButtonText.setText(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
            // Reposts itself, so the tick keeps running until a method that removes it is called.
            mHandler.postDelayed(this, 1000);
        }
    };

    private final Runnable mWarnEnd = new Runnable() {
        @Override
        public void run() {
            // Ends a warning by restoring the paused notice while paused, or hiding the line
            // otherwise; pause and resume also run this directly.
            mStatusView.setVisibility(mPaused ? View.VISIBLE : View.GONE);
            mStatusView.setText(R.string.psr_record_paused);
        }
    };

    public RecordDialogUI(RecordDialog dialog, Context context,
            RecordStatusDialogListener listener) {
        mDialog = dialog;
        mContext = context;
        mListener = listener;
    }

    public void initPosition(PointF defaultPosition, PointF savedPosition) {
        PointF p = savedPosition != null ? savedPosition : defaultPosition;
        mDialog.setPosition(p.x, p.y);
    }

    public void onViewCreated(View root) {
        mButton = (ImageView) root.findViewById(R.id.psr_btn_record);
        mButtonText = (TextView) root.findViewById(R.id.psr_btn_record_text);
        mWheel = (ProgressWheel) root.findViewById(R.id.psr_record_wheel);
        mRedDot = (ImageView) root.findViewById(R.id.psr_record_red_dot);
        mPreview = (ImageView) root.findViewById(R.id.psr_record_preview);
        mStatusView = (TextView) root.findViewById(R.id.psr_record_status);
        // A tap stops an ongoing recording, is ignored while encoding, and asks to expand in every
        // other status.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordDialog.Status status = mDialog.getStatus();
                if (status == RecordDialog.Status.RECORDING) {
                    mListener.onStopRecord();
                } else if (status != RecordDialog.Status.ENCODING) {
                    mListener.onExpand();
                }
            }
        });
    }

    public void setInitRecordView() {
        // Stopping the tick first keeps a running clock from overwriting the idle label.
        mHandler.removeCallbacks(mTick);
        mPaused = false;
        mButton.setImageResource(R.drawable.psr_record_start);
        mButtonText.setText(R.string.psr_record);
        mWheel.setVisibility(View.INVISIBLE);
        mPreview.setVisibility(View.GONE);
    }

    public void setStartRecordView() {
        mButton.setImageResource(R.drawable.psr_record_stop);
    }

    public void updateRecordingStatus() {
        mRecordStartMs = SystemClock.elapsedRealtime();
        mPaused = false;
        // Removing first leaves only one tick chain; run() writes 00:00 at once and schedules the
        // next second.
        mHandler.removeCallbacks(mTick);
        mTick.run();
    }

    public void updateEncodingStatus() {
        // Stops the clock; the label then keeps the saving text while the wheel shows progress
        // from updateProgressWheel.
        mHandler.removeCallbacks(mTick);
        mButtonText.setText(R.string.psr_record_saving);
        mWheel.setVisibility(View.VISIBLE);
    }

    public void updatePreviewStatus() {
        mHandler.removeCallbacks(mTick);
        mWheel.setVisibility(View.INVISIBLE);
        mButtonText.setText(R.string.psr_record);
        mPreview.setVisibility(View.VISIBLE);
    }

    /** Shows the cover of the new video on the button. */
    public void startPreview(String filePath) {
        // With no thumbnail, a bundled image is shown instead; either way the dialog then moves to
        // PREVIEW.
        byte[] png = ScreenRecordManager.getInstance().createThumbnail(filePath, 0, false, null);
        if (png != null) {
            mPreview.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
        } else {
            mPreview.setImageResource(R.drawable.psr_record_preview);
        }
        mDialog.updateStatus(RecordDialog.Status.PREVIEW);
    }

    public void updateProgressWheel(int progress) {
        mWheel.setProgress(progress);
    }

    public void updateRedDot(boolean show) {
        // Does nothing when the layout has no red-dot view.
        if (mRedDot != null) {
            mRedDot.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void updateWarningStatus(String warning, int seconds) {
        mStatusView.setText(warning);
        mStatusView.setVisibility(View.VISIBLE);
        // A new warning cancels the previous timer, so it stays up for its own full time. The
        // product seconds * 1000L is computed as a long, so large values do not overflow int.
        mHandler.removeCallbacks(mWarnEnd);
        mHandler.postDelayed(mWarnEnd, seconds * 1000L);
    }

    public void updatePauseStatus() {
        // The guard keeps the first pause start if pause is called twice; otherwise part of the
        // pause would count as recording time.
        if (!mPaused) {
            mPaused = true;
            mPauseStartMs = SystemClock.elapsedRealtime();
            mWarnEnd.run();
        }
    }

    public void updateResumeStatus() {
        if (mPaused) {
            // Adds the paused span to the start; for example, a 20000 ms pause moves the start 20
            // s later.
            mRecordStartMs += SystemClock.elapsedRealtime() - mPauseStartMs;
            mPaused = false;
            mWarnEnd.run();
        }
    }

    public View getStatusView() {
        return mStatusView;
    }

    /** The "saved" line shown for a while after a video is finished; hiding it ends the preview. */
    public void updateInitRecordStatusView(boolean show) {
        if (show) {
            mStatusView.setText(R.string.psr_record_saved);
            mStatusView.setVisibility(View.VISIBLE);
        } else {
            mStatusView.setVisibility(View.GONE);
            mDialog.initRecord();
        }
    }

    public void onDestroy() {
        // Clears both the tick and the warning timer, so neither touches the views afterwards.
        mHandler.removeCallbacksAndMessages(null);
    }
}
