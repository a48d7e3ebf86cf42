/*
 * Draws a stroked arc whose sweep is the last value passed to setProgress, and redraws on each
 * change.
 */
package com.tencent.pandora.srp.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring drawn clockwise from the top over the given number of degrees (0 to 360).
 */
public class ProgressWheel extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xFFFF3B30);
        // The stroke is 4 dp, converted to pixels with the screen density.
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setProgress(int degrees) {
        mProgress = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = mPaint.getStrokeWidth() / 2;
        // Insetting by half the stroke keeps the ring's outer edge inside the view instead of
        // clipping it.
        mBounds.set(half, half, getWidth() - half, getHeight() - half);
        // Canvas angles start at 3 o'clock, so -90 starts at the top. A positive sweep runs
        // clockwise; for example, 90 draws from 12 to 3 o'clock.
        canvas.drawArc(mBounds, -90, mProgress, false, mPaint);
    }
}
