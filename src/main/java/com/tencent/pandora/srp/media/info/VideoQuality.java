/*
 * Works out an even video width and height for a quality level from the real screen size. The
 * level sets the short side (540, 720 or 1080, otherwise 360), and the long side keeps the
 * screen's aspect ratio. The orientation read from UserSettings decides which side comes first,
 * and a size that does not fit the screen is retried one level lower. A second constructor keeps a
 * given size as is.
 */
package com.tencent.pandora.srp.media.info;

import android.content.res.Configuration;
import android.graphics.Point;

import com.tencent.pandora.srp.cache.UserSettings;
import com.tencent.pandora.srp.util.DisplayUtil;
import com.tencent.pandora.srp.util.SRCommon;
import com.tencent.pandora.srp.util.log.LogUtil;

public class VideoQuality {
    public static final int QUALITY_LOW_VALUE = 0x01;//流畅质量
    public static final int QUALITY_MID_VALUE = 0x02;//高清质量
    public static final int QUALITY_HIGH_VALUE = 0x03;//超清质量

    private String TAG = "PSR VideoQuality";
    public int mVideoWidth;
    public int mVideoHeight;
    public int mType;

    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * 根据质量类型动态生成视频分辨率
     * @param type
     *  360P
     *  540P,
     *  720P,
     *  1080P
     */
    public VideoQuality(int type) {
        // The screen size is read once here and reused by compareQuality and createQuality, so
        // this constructor needs SRCommon's context to be available.
        Point point = DisplayUtil.getScreenRealMetrics(SRCommon.getContext());
        mScreenWidth = point.x;
        mScreenHeight = point.y;
        mType = type;
        LogUtil.i(TAG, "mType:" + type + ",ScreenWidth:" + mScreenWidth + ",ScreenHeight:" + mScreenHeight);
        point = compareQuality(type);
        // Odd sizes are rounded down by one, so 961 becomes 960.
        mVideoWidth = isOdd(point.x) ? point.x-1 : point.x;
        mVideoHeight = isOdd(point.y) ? point.y-1 : point.y;
    }

    public VideoQuality(int videoWidth, int videoHeight, int type) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        mType = type;
    }

    /**
     * 判断个数是否为奇数
     * @param i 传入形参
     * @return boolean 奇数返回true，偶数返回false
     */
    private boolean isOdd(int i){
        return (i & 0x01) != 0;
    }

    /**
     * 分辨率超出屏幕时，降一级质量重新计算
     * @param type int
     * @return Point(width, height)
     */
    private Point compareQuality(int type) {
        Point point = createQuality(type);
        // A size larger than the screen in either direction is retried one level lower. Below
        // QUALITY_LOW_VALUE the default 360 height is used, and kept even if it is larger.
        if ((point.x <= mScreenWidth && point.y <= mScreenHeight) || type < QUALITY_LOW_VALUE) {
            return point;
        } else {
            // Each retry lowers the type by one, so the recursion ends at the latest once the type
            // drops below QUALITY_LOW_VALUE.
            point = compareQuality(type - 1);
        }
        return point;
    }

    private Point createQuality(int type) {
        int height;
        switch (type) {
            case QUALITY_LOW_VALUE:
                height = 540;
                break;
            case QUALITY_MID_VALUE:
                height = 720;
                break;
            case QUALITY_HIGH_VALUE:
                height = 1080;
                break;
            default:
                height = 360;
                LogUtil.e(TAG, "Unexpected VideoQuality mType!");
                break;
        }
        // Example: a 2340x1080 screen at QUALITY_MID_VALUE gives width 720*2340/1080 = 1560, so
        // 1560x720 in landscape; the integer division truncates.
        int screenWidth = Math.min(mScreenWidth, mScreenHeight);
        int screenHeight = Math.max(mScreenWidth, mScreenHeight);
        int width = height * screenHeight / screenWidth;
        Point point;
        // Landscape is the default passed in; only a stored portrait value swaps the sides.
        if (UserSettings.getInt(100021, Configuration.ORIENTATION_LANDSCAPE) == Configuration.ORIENTATION_PORTRAIT) {
            point = new Point(height, width);
        } else {
            point = new Point(width, height);
        }
        LogUtil.d(TAG, "createQuality mType:" + type + ",width:" + point.x + ",height:" + point.y);

        return point;
    }

    /***********
     * 按质量类型返回"宽*高"形式的分辨率
     * **********/
    public static String getQualityByType (int definitionType) {
        // Builds a full instance, so each call reads the screen size and orientation setting
        // again.
        VideoQuality quality = new VideoQuality(definitionType);
        return  quality.mVideoWidth + "*" + quality.mVideoHeight;
    }

    @Override
    public String toString() {
        return "VideoQuality{" +
                "mVideoWidth=" + mVideoWidth +
                ", mVideoHeight=" + mVideoHeight +
                ", mType=" + mType +
                '}';
    }

}
