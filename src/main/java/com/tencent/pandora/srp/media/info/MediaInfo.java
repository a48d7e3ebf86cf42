/*
 * Maps a definition level to an encoder bit rate and turns the numbers the codec SDK returns for a
 * media file into one "|"-separated string. getBitRate prefers the value stored in DefaultSettings
 * and falls back to a built-in constant when that value is 0.
 */
package com.tencent.pandora.srp.media.info;

import android.util.Log;

import com.tencent.pandora.srp.cache.DefaultSettings;
import com.tencent.pandora.srp.sdk.MMCodecSdk;

public class MediaInfo {
    public static final int LOW_DEFINITION = 1;
    public static final int STANDARD_DEFINITION = 2;
    public static final int HIGH_DEFINITION = 3;

    public static int DEFAULT_FRAMERATE = 15;

    public static int HIGH_BITRATE = 4000000; //高清码率4M
    public static int MID_BITRATE = 2500000;
    public static int LOW_BITRATE = 1200000;//流畅清晰度码率

    public static final String TAG = "PSR MediaInfo";

    /**
     * An unknown type skips the settings and keeps HIGH_BITRATE; STANDARD_DEFINITION with a stored
     * value of 0 gives 2500000.
     */
    public static int getBitRate(int definitionType) {
        int bitRate = HIGH_BITRATE;
        switch (definitionType) {
            case LOW_DEFINITION:
                bitRate = DefaultSettings.getInstance().getLowBitRate();
                if (bitRate == 0) bitRate = LOW_BITRATE;
                break;
            case STANDARD_DEFINITION:
                bitRate = DefaultSettings.getInstance().getNormalBitRate();
                if (bitRate == 0) bitRate = MID_BITRATE;
                break;
            case HIGH_DEFINITION:
                bitRate = DefaultSettings.getInstance().getHighBitRate();
                if (bitRate == 0) bitRate = HIGH_BITRATE;
                break;
        }

        return bitRate;
    }

    public static String getMediaInfo(String filePath){
        float[] mediaInfo = MMCodecSdk.getInstance().GetMediaInfo(filePath);
        StringBuffer sb = new StringBuffer();
        for(float v: mediaInfo){
            sb.append(v).append("|");
        }
        String mediaInfoStr = "";
        int len = sb.length();
        // Drops the trailing separator: values 1.0 and 2.0 build "1.0|2.0|" and return "1.0|2.0";
        // an empty array leaves "".
        if(len > 1){
            mediaInfoStr = sb.substring(0,len-1);
        }
        else{
            mediaInfoStr = sb.toString();
        }
        Log.i(TAG,"mediaInfoStr:"+ mediaInfoStr);
        return mediaInfoStr;
    }
}
