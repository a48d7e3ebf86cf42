/*
 * Shows a small application window over the activity through WindowManager. Its FrameLayout root
 * hosts inflated content and turns a drag past the touch slop into window moves. show() and
 * finish() add and remove the window and call onCreate, onStart, onStop and onDestroy in pairs for
 * subclasses. mParams is the single record of the window's position. setPosition and dragging both
 * write its x and y, and they push it to WindowManager only while the window is showing. A
 * finished drag stores the position as screen fractions through SharedPreferences, which
 * getRecordIconPositionByPreF reads back.
 */
package com.tencent.pandora.srp.ui.component;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tencent.pandora.srp.cache.SharedPreferences;
import com.tencent.pandora.srp.util.DisplayUtil;

/**
 * A small window over the game's activity that the player can drag (unless locked) and tap.
 * Its position is kept as fractions of the screen, and a drag saves it.
 */
public class MovableClickFloatPanel {
    private final Context mContext;
    private final WindowManager mWindowManager;
    /**
     * Because of the gravity set in the constructor, x and y are pixel offsets from the top-left
     * corner. They take effect on addView and on every updateViewLayout.
     */
    private final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
    private final FrameLayout mContainer;
    /**
     * mCreated and mShowing keep the lifecycle calls paired. onCreate and onDestroy run once per
     * show/finish cycle, and addView and removeView never run twice in a row.
     */
    private boolean mCreated;
    private boolean mShowing;
    private boolean mLocked;
    private boolean mFinishOnTouchOutside;
    /**
     * These hold the raw screen coordinates of the touch and the window offset at ACTION_DOWN.
     * Each drag step adds the finger's total travel to these saved offsets instead of adding up
     * per-move deltas.
     */
    private float mDownX;
    private float mDownY;
    private int mDownParamX;
    private int mDownParamY;
    /**
     * Set once a move passes the slop while unlocked; from then on the container intercepts the
     * gesture and moves the window.
     */
    private boolean mDragging;

    public MovableClickFloatPanel(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        mParams.format = PixelFormat.TRANSLUCENT;
        // FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach the windows behind it.
        // FLAG_WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE, so
        // setFinishOnTouchOutside can act. FLAG_LAYOUT_NO_LIMITS lets the window sit partly off
        // screen. FLAG_NOT_FOCUSABLE is not set, so the panel can receive key events such as Back.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        mParams.gravity = Gravity.LEFT | Gravity.TOP;
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The distance in pixels a finger may travel before a gesture counts as a drag, so a
        // slightly jittery tap still reaches the child's click listener.
        final int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        mContainer = new FrameLayout(context) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Only key-down events go to onKeyDown; up events and keys it does not handle
                // continue through normal dispatch.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && onKeyDown(event.getKeyCode(), event)) {
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Returning false on DOWN lets a child such as a button get the press. Once
                // mDragging is true, returning true makes the framework cancel the child's gesture
                // and send the rest of it to onTouchEvent below.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    mDownX = ev.getRawX();
                    mDownY = ev.getRawY();
                    mDownParamX = mParams.x;
                    mDownParamY = mParams.y;
                    mDragging = false;
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !mLocked
                        && Math.hypot(ev.getRawX() - mDownX, ev.getRawY() - mDownY) > slop) {
                    // Distance is measured from the DOWN point. For example, with a slop of 24 px,
                    // a finger 20 px right and 15 px down is 25 px away and starts a drag.
                    mDragging = true;
                }
                return mDragging;
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // An outside touch only closes the panel, and only when that is enabled; it never
                // starts or moves a drag.
                if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    if (mFinishOnTouchOutside) {
                        finish();
                    }
                    return false;
                }
                if (!mDragging) {
                    // Claims a DOWN that no child took, so the gesture stays with the container;
                    // other events are left unhandled while not dragging.
                    return ev.getAction() == MotionEvent.ACTION_DOWN;
                }
                // The new offset is the DOWN offset plus the finger's total travel. For example, a
                // window at x=300 dragged 120 px left lands at x=180. The offset is not clamped
                // here.
                mParams.x = mDownParamX + (int) (ev.getRawX() - mDownX);
                mParams.y = mDownParamY + (int) (ev.getRawY() - mDownY);
                // Only an attached window can be updated; otherwise the new offsets wait in
                // mParams until the next show.
                if (mShowing) {
                    mWindowManager.updateViewLayout(mContainer, mParams);
                }
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // Stored as fractions of the real screen size, and setPosition scales them
                    // back. For example, x=540 on a 1080 px wide screen is saved as 0.5.
                    Point screen = DisplayUtil.getScreenRealMetrics(mContext);
                    SharedPreferences.getInstance().setRecordPosition(
                            (float) mParams.x / screen.x, (float) mParams.y / screen.y);
                    mDragging = false;
                }
                return true;
            }
        };
    }

    /**
     * Hooks for subclasses, called in the order onCreate, onStart, then onStop, onDestroy by
     * show() and finish().
     */
    protected void onCreate() {
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    protected void onDestroy() {
    }

    /**
     * Back closes the panel, and returning true stops the key from going further; subclasses can
     * override this to handle other keys.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Drops any earlier content. Inflating with attachToRoot true puts the layout under the
     * container, so its layout params are resolved by the FrameLayout.
     */
    public void setContentView(int layoutId) {
        mContainer.removeAllViews();
        LayoutInflater.from(mContext).inflate(layoutId, mContainer, true);
    }

    public View findViewById(int id) {
        return mContainer.findViewById(id);
    }

    public View getViewContainer() {
        return mContainer;
    }

    /**
     * Locking only stops new drags from starting; taps still reach the content, and a drag already
     * under way continues.
     */
    public void lockMove() {
        mLocked = true;
    }

    public void unlockMove() {
        mLocked = false;
    }

    public void setFinishOnTouchOutside(boolean finish) {
        mFinishOnTouchOutside = finish;
    }

    public boolean isShowing() {
        return mShowing;
    }

    /** The saved position, as fractions of the screen, or null before the first drag. */
    public PointF getRecordIconPositionByPreF() {
        return SharedPreferences.getInstance().getRecordPosition();
    }

    /** Places the panel at fractions of the screen, kept inside it. */
    public void setPosition(float x, float y) {
        Point screen = DisplayUtil.getScreenRealMetrics(mContext);
        // A 0 spec is UNSPECIFIED, so the content measures at its natural size for the clamp. For
        // example, x=0.95 on a 1080 px screen gives 1026, which is cut to 930 for a 150 px wide
        // panel. A panel wider than the screen is pinned to 0.
        mContainer.measure(0, 0);
        mParams.x = Math.max(0, Math.min((int) (x * screen.x),
                screen.x - mContainer.getMeasuredWidth()));
        mParams.y = Math.max(0, Math.min((int) (y * screen.y),
                screen.y - mContainer.getMeasuredHeight()));
        if (mShowing) {
            mWindowManager.updateViewLayout(mContainer, mParams);
        }
    }

    /**
     * Calling again while showing does nothing; after finish(), a new call runs onCreate again.
     */
    public void show() {
        if (!mCreated) {
            mCreated = true;
            onCreate();
        }
        if (!mShowing) {
            mWindowManager.addView(mContainer, mParams);
            mShowing = true;
            onStart();
        }
    }

    /**
     * Removes the window before onStop, then ends the created state; when the panel was never
     * shown, this does nothing.
     */
    public void finish() {
        if (mShowing) {
            mShowing = false;
            mWindowManager.removeView(mContainer);
            onStop();
        }
        if (mCreated) {
            mCreated = false;
            onDestroy();
        }
    }
}
