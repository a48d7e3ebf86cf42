/*
 * Receives the PhotoView when a tap misses the drawn photo or there is no drawable.
 */
package com.tencent.grobot.ui.dialog.photoview;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener {

    void onOutsidePhotoTap(ImageView imageView);
}
