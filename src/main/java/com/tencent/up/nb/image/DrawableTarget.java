/*
 * Wraps the source string unchanged in a new LocalHippyDrawable on each call; the param argument
 * is ignored.
 */
package com.tencent.up.nb.image;

import com.tencent.mtt.hippy.adapter.image.HippyDrawable;
import com.tencent.mtt.hippy.adapter.image.HippyImageLoader;

/**
 * Gives JS the local images (data:, file://, assets://); other sources get none.
 */
public class DrawableTarget implements HippyImageLoader {
    @Override
    public HippyDrawable getImage(String source, Object param) {
        // Prefixes are matched case-sensitively; null, http sources and anything else return null.
        if (source != null && (source.startsWith("data:") || source.startsWith("file://") || source.startsWith("assets://"))) {
            LocalHippyDrawable drawable = new LocalHippyDrawable();
            drawable.setUrl(source);
            return drawable;
        }
        return null;
    }
}
