/*
 * Static helpers that load remote images into ImageViews through the ImageService registered with
 * GRobotManager. loadAvatarImage reads the header URL from the application and either forwards it
 * to loadImage or shows the fallback resource directly. loadImage turns resource ids into
 * drawables and hands everything to the service.
 */
package com.tencent.grobot.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;

import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.imageloader.ImageService;

public class ImageBridge {

    /**
     * A null view is ignored. An empty header URL skips the service entirely, so the default
     * picture still appears when no ImageService is registered.
     */
    public static void loadAvatarImage(ImageView view, int defaultPic) {
        if (view != null) {
            String headerUrl = GRobotApplication.getInstance().getHeaderUrlStr();
            if (!TextUtils.isEmpty(headerUrl)) {
                Context context = GRobotApplication.self();
                loadImage(context, headerUrl, defaultPic,-1, -1,view);
            } else {
                view.setImageResource(defaultPic);
            }
        }
    }

    // Prefixes scheme-less URLs with "http:" before handing them to the image service
    public static void loadImage(final Context context, String urlStr, int defaultPic, int errorPic, int defaultBackPic, final ImageView imageView) {
        if(urlStr != null&&!urlStr.contains("http")){
            urlStr = "http:"+urlStr;
        }
        Drawable defaultDrawable = null;
        // Only positive resource ids are resolved. Callers pass -1 to mean no placeholder or error
        // image, and the service then receives null for that drawable.
        if (defaultPic > 0) {
            defaultDrawable = ContextCompat.getDrawable(context, defaultPic);
        }
        Drawable errorDrawable = null;
        if (errorPic > 0) {
            errorDrawable = ContextCompat.getDrawable(context, errorPic);
        }

        // The service is looked up by its simple class name. When none is registered, nothing is
        // loaded and the view keeps its current image.
        ImageService imageService = (ImageService) GRobotManager.getInstance().getServices(ImageService.class.getSimpleName());
        if (imageService != null) {
            imageService.load(context, urlStr, defaultDrawable, errorDrawable, defaultBackPic, imageView, null);
        }
    }
}
