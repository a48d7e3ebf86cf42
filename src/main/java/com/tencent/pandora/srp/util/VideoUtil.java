/*
 * Declares only a callback that receives a transcoded file's path.
 */
package com.tencent.pandora.srp.util;

public class VideoUtil {
    public interface OnTransCodeListener {
        void onTransResult(String pathDest);
    }
}
