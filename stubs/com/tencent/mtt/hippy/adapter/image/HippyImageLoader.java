// Stand-in for the Hippy JS engine's image loader: gives the image for a JS image source.
package com.tencent.mtt.hippy.adapter.image;

public interface HippyImageLoader {
    HippyDrawable getImage(String source, Object param);
}
