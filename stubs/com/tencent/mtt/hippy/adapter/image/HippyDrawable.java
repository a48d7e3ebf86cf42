// Stand-in for the Hippy JS engine's image: a source and the bitmap it gives.
package com.tencent.mtt.hippy.adapter.image;

import android.graphics.Bitmap;

public abstract class HippyDrawable {
    public abstract void onDrawableAttached();

    public abstract void onDrawableDetached();

    public abstract Bitmap getBitmap();

    public abstract Object getExtraData();

    public abstract String getSource();
}
