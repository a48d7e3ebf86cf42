/*
 * Static entry points the host calls. Showing, closing and setting the activity go through one
 * cached XYEnterManager, while the showing query uses its static method. URL, recording, show and
 * close events are forwarded to JNIManager. Speech-recognition results are handed to the
 * VoiceService registered with GRobotManager.
 */
package com.tencent.grobot;

import android.app.Activity;

import com.tencent.grobot.common.TLog;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.voice.VoiceService;

/**
 * GRobot封装接口
 */

public class GRobot {

    /**
     * Resolved once when the class loads; every method below reuses this reference instead of
     * calling getInstance again.
     */
    static private XYEnterManager mXYEnterManager = XYEnterManager.getInstance();

    /**
     * 开启GRobot的界面
     * @param gameInfo 游戏参数
     */
    public static void showNativeView(String gameInfo){
        mXYEnterManager.showMainView(gameInfo);
    }

    /**
     * 关闭GRobot的界面
     */
    public static void closeNativeView(){
        mXYEnterManager.closeMainView();
    }

    /**
     * 传递给GRobot的Url地址
     * @param url  打开一个页面用的URL地址
     */
    public static void urlCallback(String url) {
        JNIManager.getsInstance().urlCallback(url);
    }

    /**
     * 开始录音的回调函数
     */
    public static void onStartRecord() {
        JNIManager.getsInstance().startRecord();
    }

    /**
     * 停止录音的回调函数
     * @param errorCode 错误码
     */
    public static void onStopRecord(int errorCode) {
        JNIManager.getsInstance().stopRecord(errorCode);
    }

    /**
     * GRobot关闭回调
     */
    public static void onGRobotClose() {
        JNIManager.getsInstance().onGRobotClose();
    }

    /**
     * GRobot显示回调
     */
    public static void onGRobotShow() {
        JNIManager.getsInstance().onGRobotShow();
    }


    /**
     * 语音识别回调
     * @param content 语音识别出来的文字内容
     * @param completeCode 完成状态码
     */
    public static void OnSpeechToText(String content ,int completeCode){
        TLog.d("Voice_SDK", "onSpeechToText completeCode:" + completeCode +",result:"+content);
        // The service is looked up by its simple class name. If none is registered, the result is
        // only logged and dropped.
        VoiceService voiceService = (VoiceService) GRobotManager.getInstance().getServices(VoiceService.class.getSimpleName());
        // The service takes the code first and the text second, which is the reverse of this
        // method's parameter order.
        if(voiceService!=null)
            voiceService.onSpeechToText(completeCode,content);
    }
    
    /**
     * 是否展示聊天界面。
     */
    public static boolean isShowing(){
        // Reads the static flag on XYEnterManager rather than going through the cached
        // mXYEnterManager field.
        return XYEnterManager.isShowMainView();
    }


    /**
     * 设置Activity指针。
     */
    public static void setActivity(Activity actvity){
        mXYEnterManager.setActivity(actvity);
    }

}
