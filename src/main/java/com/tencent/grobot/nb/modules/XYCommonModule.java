/*
 * Exposes native helpers to the script side: an image-viewer dialog, closing the current page,
 * login and user details returned through a promise, the scene and hero ids, hiding the soft
 * keyboard, and logging. The constructor registers the module with NativeManager as its keyboard
 * listener, and onKeyBoardEvent then sends each height change back to the script through the
 * engine context stored in hippyContext. Dialog work is posted to the main handler, while the
 * other methods answer on the calling thread.
 */
package com.tencent.grobot.nb.modules;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.grobot.DeviceUtils;
import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.XYEnterManager;
import com.tencent.grobot.common.Debug;
import com.tencent.grobot.common.FuncUtils;
import com.tencent.grobot.common.HandlerUtils;
import com.tencent.grobot.common.TLog;
import com.tencent.grobot.nb.NativeManager;
import com.tencent.grobot.ui.dialog.PhotoBrowsingDialog;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import java.util.ArrayList;

@HippyNativeModule(name = "XYCommonModule")
public class XYCommonModule extends HippyNativeModuleBase implements KeyBoardListener  {
    static final String CLASSNAME = "XYCommonModule";
    /**
     * Kept so onKeyBoardEvent can reach the EventDispatcher script module of the engine that
     * created this module.
     */
    private HippyEngineContext hippyContext;

    public XYCommonModule(HippyEngineContext context) {
        super(context);
        this.hippyContext = context;
        // Hands this instance to NativeManager as its KeyBoardListener, which is how
        // onKeyBoardEvent gets called.
        NativeManager.getInstance().setKeyBoardListener(this);
    }

    /**
    * 显示图片浏览器
    *images 图片地址的数组
    * pos 图片的当前位置
    */
    @HippyMethod(name = "showImageBrowser")
    public void showImageBrowser(final HippyMap hippyMap) {
        HippyArray images = hippyMap.getArray("images");
        int pos      = hippyMap.getInt("pos");

        // With a missing or empty "images" array, no dialog is created and nothing is shown.
        if (images == null || images.size() == 0) {
            return;
        }
        // The URLs are copied into a plain list before posting, so the runnable does not read the
        // HippyArray later.
        final ArrayList<String> imageUrls = new ArrayList<>();

        for (int i = 0; i < images.size(); i++) {
            imageUrls.add(images.getString(i));
        }

        // Android views and dialogs must be created on the main thread, so the dialog is built
        // inside a posted runnable.
        HandlerUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                PhotoBrowsingDialog photoBrowsingDialog = new PhotoBrowsingDialog(GRobotApplication.self());
                photoBrowsingDialog.setCanceledOnTouchOutside(true);
                // "currentIndex" arrives as a string: missing or empty gives 0, and "2" gives 2.
                // Integer.valueOf throws NumberFormatException for non-numeric text.
                int curPos = 0;
                String index = hippyMap.getString("currentIndex");
                if(!TextUtils.isEmpty(index)){
                    curPos = Integer.valueOf(index);
                }
                photoBrowsingDialog.setImagesAndShow(imageUrls,curPos);

                String saveUrl = hippyMap.getString("saveButtonImage");
                if(!TextUtils.isEmpty(saveUrl)){
                    photoBrowsingDialog.setSaveBntImage(saveUrl);
                }

                String pageColor = hippyMap.getString("pageColor");
                String curPageColor = hippyMap.getString("currentPageColor");
                // Dot colours are applied only when both are given; the current-page colour is
                // passed first.
                if(!TextUtils.isEmpty(pageColor) && !TextUtils.isEmpty(curPageColor)){
                    photoBrowsingDialog.setDotImageColor(curPageColor,pageColor);
                }
            }
        });
    }

    /**
     * 关闭当前界面
     */
    @HippyMethod(name = "closeCurrentPage")
    public void closeCurrentPage() {
        // If a stored context is an Activity, it is finished, the stored context is cleared and
        // the main view is closed. A stored non-Activity context leads to no action, and no stored
        // context only closes the main view.
        if(GRobotApplication.getInstance().getCurrContext() != null) {
            Context context = GRobotApplication.getInstance().getCurrContext();
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.finish();

                // Clearing it sends the next call to the else branch instead of finishing the same
                // activity again.
                GRobotApplication.getInstance().setCurrContext(null);
                XYEnterManager.getInstance().closeMainView();
            }
        } else {
            XYEnterManager.getInstance().closeMainView();
        }
    }

    /**
     * 获取用户信息
     */
    @HippyMethod(name = "getUserInfo")
    public void getUserInfo(Promise promise) {
        HippyMap map = new HippyMap();
        GRobotApplication.LoginInfo loginInfo = GRobotApplication.getInstance().getLoginInfo();
        GRobotApplication.UserInfo   userInfo = GRobotApplication.getInstance().getUserInfo();

        // If either the login or the user info is missing, the promise is rejected with code "1".
        // With a null promise, the method simply returns.
        if(loginInfo == null || userInfo == null) {
            if(promise != null) {
                map.pushString("code", "1");
                map.pushString("msg", "user info not set");
                promise.reject(map);
            }
            return;
        }

        // ticketType decides which extra fields follow: 3 adds the timestamp as a string, sig,
        // enc, loginType and token. 6 adds a fresh timestamp and a computed sig. Any other type
        // sends only the common fields below.
        map.pushInt("paramsType",loginInfo.ticketType);
        map.pushString("appId", loginInfo.appId);
        map.pushString("source", loginInfo.source);
        map.pushString("openId", loginInfo.openId);

        if(loginInfo.ticketType == 3){//官服及其他
            map.pushString("timestamp", String.valueOf(loginInfo.timestamp));
            map.pushString("sig", loginInfo.sig);
            map.pushInt("enc", loginInfo.enc);
            map.pushInt("loginType", loginInfo.loginType);
            map.pushString("token", loginInfo.token);
        }else if(loginInfo.ticketType == 6){//itop
            // The time is converted to seconds, for example 123456 ms becomes 123, and stored back
            // on loginInfo so the pushed timestamp equals the ts inside the signature string.
            loginInfo.timestamp = System.currentTimeMillis()/1000;
            map.pushLong("timestamp", loginInfo.timestamp);
            map.pushString("itopGameId", userInfo.msdkGameId);
            map.pushInt("channelId", loginInfo.msdkChannelId);
            /*
            签名串：请求路径 + 按字典序排列的参数 + 请求体 + sigKey，参数不做 Url 编码
            */
            String sigString = "/v2/auth/verify_login?channelid="+loginInfo.msdkChannelId+"&gameid="+userInfo.msdkGameId +"&os=4&source=0"+"&ts="+loginInfo.timestamp+
                    "{\"openid\":\""+loginInfo.openId+"\",\"token\":\""+loginInfo.msdkToken+"\"}"+loginInfo.msdkSigKey;

            // The sig is the result of FuncUtils.getStringMD5 over the whole concatenated string,
            // so any change in field order or formatting changes the signature.
            String itopSig = FuncUtils.getStringMD5(sigString);
            TLog.d("getUserInfo", "sig = "+itopSig);
            map.pushString("sig", itopSig);
            map.pushString("token", loginInfo.msdkToken);
        }
        // These fields are sent for every ticket type; headUrl is taken from hreadUrlStr.
        map.pushString("gameId", userInfo.gameId);
        map.pushString("partitionId", userInfo.partitionId);
        map.pushString("roleId", userInfo.roleId);
        map.pushInt("systemId", userInfo.systemId);
        map.pushInt("platId", userInfo.platId);
        map.pushInt("areaId", userInfo.areaId);
        map.pushInt("regionId", userInfo.regionId);
        map.pushString("gameCode", userInfo.gameCode);
        map.pushString("headUrl", userInfo.hreadUrlStr);
        map.pushString("userName", userInfo.userName);
        map.pushString("question", userInfo.question);
        map.pushString("ext", userInfo.ext);
        map.pushString("scene", userInfo.scene);
        map.pushString("phoneRelease", DeviceUtils.getSystemVersion());
        map.pushString("phoneBrand", DeviceUtils.getDeviceBrand());
        map.pushString("phoneModel", DeviceUtils.getSystemModel());

        if(promise != null) {
            promise.resolve(map);
        }
    }

    /**
     * 获取场景码
     */
    @HippyMethod(name = "getSceneCode")
    public void getSceneCode(Promise promise) {

        // With a null promise, nothing is read or returned.
        if (promise != null) {
            HippyMap map = new HippyMap();
            map.pushInt("code", GRobotApplication.getInstance().getSceneId());
            map.pushInt("heroId", GRobotApplication.getInstance().getHeroId());
            promise.resolve(map);
        }
    }

    @HippyMethod(name = "hideSoftkeyboard")
    public void hideSoftkeyboard() {
        TLog.d(CLASSNAME, "enter hideSoftkeyboard");
        FuncUtils.hideSoftkeyboard();
    }


    /**
     * 打log
     */
    @HippyMethod(name = "log")
    public void log(String msg) {
        // Every script message is logged at error level under the tag "WebLog", whatever its
        // severity.
        Log.e("WebLog", msg);
    }

    /**
     * 调试
     */
    @HippyMethod(name = "debug")
    public void debug(String msg) {
        Debug.debug(msg);
    }

    @Override
    public void onKeyBoardEvent(boolean visible, int keyboardHeight) {
        HippyMap hippyMap = new HippyMap();
        // When the keyboard is hidden, height 0 is sent whatever keyboardHeight holds. The event
        // name "NBKeyboardHeightChanged" must match the script-side listener.
        hippyMap.pushInt("height", (visible ? keyboardHeight : 0));
        hippyContext.getModuleManager().getJavaScriptModule(EventDispatcher.class).receiveNativeEvent("NBKeyboardHeightChanged", hippyMap);
    }
}
