/*
 * Supplies a Hippy drawable whose bitmap is decoded on demand from the stored URL. The URL may be
 * an inline base64 data URI, a file path or an asset path. Each getBitmap call decodes again. Any
 * other scheme, an empty URL or a decode failure yields null.
 */
package com.tencent.up.nb.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.mtt.hippy.adapter.image.HippyDrawable;
import com.tencent.mtt.hippy.utils.ContextHolder;

import java.io.InputStream;

public class LocalHippyDrawable extends HippyDrawable
{
    String mUrl;

    public void setUrl(String url)
    {
        mUrl = url;
    }

    @Override
    public void onDrawableAttached()
    {
    }

    @Override
    public void onDrawableDetached()
    {

    }

    @Override
    public Bitmap getBitmap()
    {
        Bitmap resultBitmap = null;
        if (!TextUtils.isEmpty(mUrl))
        {
            try
            {
                if (mUrl.startsWith("data:"))
                {
                    // Only the text after ";base64," is decoded, so "data:image/png;base64,AAAA"
                    // decodes "AAAA". A data URI without that marker gives null.
                    int base64Index = mUrl.indexOf(";base64,");
                    if (base64Index >= 0)
                    {
                        byte[] base64 = Base64.decode(mUrl.substring(base64Index + ";base64,".length()), Base64.DEFAULT);
                        resultBitmap = BitmapFactory.decodeByteArray(base64, 0, base64.length);
                    }
                }
                else if (mUrl.startsWith("file://"))
                {
                    resultBitmap = BitmapFactory.decodeFile(mUrl.substring("file://".length()));
                }
                else if (mUrl.startsWith("assets://"))
                {
                    final Context context = ContextHolder.getAppContext();
                    // try-with-resources closes the asset stream after decoding. The path is
                    // relative to the assets folder.
                    try (InputStream inputstream = context.getAssets().open(mUrl.substring("assets://".length())))
                    {
                        resultBitmap = BitmapFactory.decodeStream(inputstream);
                    }
                }
            }
            catch (Throwable e)
            {
            }
        }
        // Any exception thrown while decoding, such as bad base64, was swallowed above, which
        // leaves null here.
        return resultBitmap;
    }

    @Override
    public Object getExtraData()
    {
        return null;
    }

    @Override
    public String getSource()
    {
        return mUrl;
    }
}
