/*
 * An immutable set of text-style values (stroke color and width, text color and a font path),
 * filled once in the constructor and read through getters.
 */
package com.tencent.pandora.srp.ui.component.fontview;

public class StrokeFontInfo {
    private final int mStrokeColor;
    /**
     * A width in pixels, as StrokeFontUtil.getInfo reads it from a dimension resource.
     */
    private final float mStrokeWidth;
    private final int mStrokeTextColor;
    private final String mFontPath;

    public StrokeFontInfo(int strokeColor, float strokeWidth, int strokeTextColor,
            String fontPath) {
        mStrokeColor = strokeColor;
        mStrokeWidth = strokeWidth;
        mStrokeTextColor = strokeTextColor;
        mFontPath = fontPath;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getStrokeTextColor() {
        return mStrokeTextColor;
    }

    public String getFontPath() {
        return mFontPath;
    }
}
