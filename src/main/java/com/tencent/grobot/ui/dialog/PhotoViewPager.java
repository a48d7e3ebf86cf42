/*
 * ViewPager subclass that only adds the constructor used when inflating from XML.
 */
package com.tencent.grobot.ui.dialog;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class PhotoViewPager extends ViewPager {

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
