/*
 * An ImageView that fits its drawable with FIT_CENTER and sends every touch through a
 * GestureDetector. Each single tap is tested against the rectangle where the drawable actually
 * appears on screen, so a tap in the letterbox area is not treated as a click.
 */
package com.tencent.grobot.ui.dialog.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A photo fitted to the view: a tap on the photo clicks it, a tap beside it goes to the outside
 * listener.
 */
public class PhotoView extends ImageView {

    private OnOutsidePhotoTapListener outsidePhotoTapListener;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown claims the gesture; without it the detector would
                // never see the tap's up event.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The drawable's own size, mapped through the image matrix, gives its on-screen
                // rectangle; the matrix leaves out padding, hence the offset. Example: a 100x50
                // drawable in a 200x200 view with no padding scales by 2 to (0,50)-(200,150), so a
                // tap at y 20 goes to the outside listener.
                Drawable drawable = getDrawable();
                RectF rect = null;
                if (drawable != null) {
                    rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    getImageMatrix().mapRect(rect);
                    rect.offset(getPaddingLeft(), getPaddingTop());
                }
                if (rect != null && rect.contains(e.getX(), e.getY())) {
                    performClick();
                } else if (outsidePhotoTapListener != null) {
                    outsidePhotoTapListener.onOutsidePhotoTap(PhotoView.this);
                }
                return true;
            }
        });
    }

    public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
        outsidePhotoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super is never called, so ImageView's own click handling is bypassed and performClick
        // fires only from the tap test above.
        return gestureDetector.onTouchEvent(event);
    }
}
