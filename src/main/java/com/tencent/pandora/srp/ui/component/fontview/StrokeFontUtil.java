/*
 * Builds the stroke style from resources and applies fonts to text views, loading each font path
 * once and reusing the Typeface afterwards.
 */
package com.tencent.pandora.srp.ui.component.fontview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

import com.tencent.pandora.srp.R;
import com.tencent.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class StrokeFontUtil {
    /**
     * Keyed by the exact path string; entries are never removed.
     */
    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    /** The SDK's text style, from its resources. */
    public static StrokeFontInfo getInfo(Context context) {
        Resources res = context.getResources();
        return new StrokeFontInfo(res.getColor(R.color.psr_stroke_color, null),
                res.getDimension(R.dimen.psr_stroke_width),
                res.getColor(R.color.psr_stroke_text_color, null),
                res.getString(R.string.psr_font_path));
    }

    /** A font file path, or an asset path; an empty path keeps the view's font. */
    public static void setFont(TextView view, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Typeface typeface = sTypefaces.get(path);
        try {
            if (typeface == null) {
                // A path naming an existing file is loaded from disk; anything else is tried as a
                // name inside the app's assets.
                typeface = new File(path).isFile() ? Typeface.createFromFile(path)
                        : Typeface.createFromAsset(view.getContext().getAssets(), path);
                sTypefaces.put(path, typeface);
            }
            view.setTypeface(typeface);
        } catch (Exception e) {
            // A font that fails to load is logged and not cached, so the view keeps its font and
            // the next call tries again.
            LogUtil.e("PSR StrokeFontUtil", "font " + path + ": " + e.getMessage());
        }
    }
}
