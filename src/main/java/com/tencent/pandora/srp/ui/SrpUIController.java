/*
 * Singleton that shows either the record panel or the expanded panel, never both: showing one
 * closes the other. Both dialog fields are created, shown and cleared inside runnables posted
 * through SRCommon.runOnMain. As the dialogs' listener, it swaps in the expanded panel on
 * onExpand. On onStopRecord it puts the panel into its encoding state and stops the recording. Red
 * dot, lock and warning calls go to whichever panel exists at the time.
 */
package com.tencent.pandora.srp.ui;

import android.content.Context;

import com.tencent.pandora.srp.RecorderTypeMgr;
import com.tencent.pandora.srp.cache.SharedPreferences;
import com.tencent.pandora.srp.media.record.ScreenRecordManager;
import com.tencent.pandora.srp.ui.dialog.ExpandDialog;
import com.tencent.pandora.srp.ui.dialog.RecordDialog;
import com.tencent.pandora.srp.ui.dialog.RecordDialogUI;
import com.tencent.pandora.srp.util.SRCommon;

/**
 * Shows one of the two floating panels at a time: the record button or the expanded panel.
 */
public class SrpUIController implements RecordDialogUI.RecordStatusDialogListener {
    private static final SrpUIController sInstance = new SrpUIController();
    private Context mContext;
    private RecordDialog mRecordDialog;
    private ExpandDialog mExpandDialog;

    public static SrpUIController getInstance() {
        return sInstance;
    }

    public boolean isShowed() {
        // Fields are copied to locals, so a null set on the main thread between the check and the
        // call cannot break it.
        RecordDialog record = mRecordDialog;
        ExpandDialog expand = mExpandDialog;
        return (record != null && record.isShowing()) || (expand != null && expand.isShowing());
    }

    /** x and y are fractions of the screen width and height. */
    public void showRecordDialog(Context context, boolean firstShow, float x, float y) {
        mContext = context;
        // The position is stored in preferences first; the show then goes on as in the
        // two-argument form.
        SharedPreferences.getInstance().setRecordPosition(x, y);
        showRecordDialog(context, firstShow);
    }

    public void showRecordDialog(final Context context, final boolean firstShow) {
        mContext = context;
        SRCommon.runOnMain(new Runnable() {
            @Override
            public void run() {
                closeExpandDialog();
                if (mRecordDialog == null) {
                    // A finished dialog has dropped its observer, so each show makes a new one.
                    mRecordDialog = new RecordDialog(context, SrpUIController.this);
                }
                mRecordDialog.setShowType(firstShow);
                mRecordDialog.show();
                // initRecord is skipped while a recording is in progress.
                if (!RecorderTypeMgr.isRecording()) {
                    mRecordDialog.initRecord();
                }
            }
        });
    }

    public void showRecordDialogForRecording(Context context) {
        showRecordDialog(context, false);
        // Posted after the show, so it relies on that earlier runnable having created
        // mRecordDialog.
        SRCommon.runOnMain(new Runnable() {
            @Override
            public void run() {
                mRecordDialog.startRecord();
            }
        });
    }

    /** Closes both panels; true if one was showing. */
    public boolean dismissRecordDialog() {
        // The result is taken before the close is posted, so it reports what was showing at the
        // time of the call.
        boolean showed = isShowed();
        SRCommon.runOnMain(new Runnable() {
            @Override
            public void run() {
                closeRecordDialog();
                closeExpandDialog();
            }
        });
        return showed;
    }

    private void closeRecordDialog() {
        if (mRecordDialog != null) {
            mRecordDialog.finish();
            mRecordDialog = null;
        }
    }

    private void closeExpandDialog() {
        if (mExpandDialog != null) {
            mExpandDialog.finish();
            mExpandDialog = null;
        }
    }

    public void updateRecordRedDot(boolean visible) {
        // The setting is saved even when no panel exists, then applied to any panel that does.
        SharedPreferences.getInstance().setOpenRedDot(visible);
        if (mRecordDialog != null) {
            mRecordDialog.updateRedDot(visible);
        }
        if (mExpandDialog != null) {
            mExpandDialog.updateRedDot(visible);
        }
    }

    public void lockManualRecorderDialog() {
        if (mRecordDialog != null) {
            mRecordDialog.lockMove();
        }
        if (mExpandDialog != null) {
            mExpandDialog.lockMove();
        }
    }

    public void unLockManualRecorderDialog() {
        if (mRecordDialog != null) {
            mRecordDialog.unlockMove();
        }
        if (mExpandDialog != null) {
            mExpandDialog.unlockMove();
        }
    }

    public void updateRecordDialogWarn(String warning, int seconds) {
        // Unlike pause and resume, this call, like the red dot and lock calls, acts on the
        // caller's thread without posting to the main thread.
        if (mRecordDialog != null) {
            mRecordDialog.updateWarningStatus(warning, seconds);
        }
    }

    public void updateRecordDialogPause() {
        SRCommon.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mRecordDialog != null) {
                    mRecordDialog.updatePauseStatus();
                }
            }
        });
    }

    public void updateRecordDialogResume() {
        SRCommon.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mRecordDialog != null) {
                    mRecordDialog.updateResumeStatus();
                }
            }
        });
    }

    @Override
    public void onExpand() {
        closeRecordDialog();
        // The expanded panel uses the context from the last showRecordDialog call.
        mExpandDialog = new ExpandDialog(mContext);
        mExpandDialog.show();
    }

    @Override
    public void onStopRecord() {
        // The panel is switched to its encoding state before the recording manager is told to
        // stop.
        mRecordDialog.startEncoding();
        ScreenRecordManager.getInstance().stopRecord();
    }
}
