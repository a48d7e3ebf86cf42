/*
 * Each load call first shows placeholders on the view. It then downloads and decodes the image on
 * a thread pool and posts the outcome back to the main thread through HandlerUtils. There the
 * bitmap or the error drawable is set, and the optional listener is told whether a bitmap was
 * decoded. Nothing is cached, so every call downloads again.
 */
package com.tencent.grobot.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.tencent.grobot.common.HandlerUtils;
import com.tencent.grobot.common.TLog;
import com.tencent.grobot.core.IService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a picture from its URL off the UI thread and sets it on the view.
 */
public class ImageService implements IService {

    /**
     * Called on the main thread, once per load that got past the null-view check.
     */
    public interface ImageLoadListener {
        void onLoadFinish(ImageView imageView, boolean isSuc);
    }

    /**
     * A cached pool creates threads as needed and reuses idle ones, so concurrent loads run in
     * parallel with no fixed limit.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public void load(Context context, final String url, Drawable defaultDrawable, final Drawable errorDrawable,
                     int defaultBackPic, final ImageView imageView, final ImageLoadListener listener) {
        if (imageView == null) {
            return;
        }
        // A resource id of 0 or below means no background placeholder.
        if (defaultBackPic > 0) {
            imageView.setBackgroundResource(defaultBackPic);
        }
        if (defaultDrawable != null) {
            imageView.setImageDrawable(defaultDrawable);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // Any exception leaves bitmap null, for example a malformed URL, a timeout, or an
                // HTTP error status, since getInputStream throws for such replies.
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    InputStream in = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode, which counts as a
                    // failure below.
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    conn.disconnect();
                } catch (Exception e) {
                    TLog.e("ImageService", "load " + url + " " + e);
                }
                final Bitmap result = bitmap;
                // Views may only be touched on the UI thread, hence the post.
                HandlerUtils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            imageView.setImageBitmap(result);
                        } else if (errorDrawable != null) {
                            // On failure with no error drawable, the view keeps whatever
                            // placeholder it was given.
                            imageView.setImageDrawable(errorDrawable);
                        }
                        if (listener != null) {
                            listener.onLoadFinish(imageView, result != null);
                        }
                    }
                });
            }
        });
    }
}
