/*
 * Lets the script check and request two runtime permissions, chosen by an integer type: 1 selects
 * WRITE_EXTERNAL_STORAGE and any other value selects RECORD_AUDIO. Checks resolve 1 when the
 * permission is granted, 0 when it is denied, and 2 below Android 6.0 (API 23), where permissions
 * are granted at install. Requests post the system permission prompt to the main thread and
 * resolve 1 as soon as it is issued. Below API 23 they resolve 0.
 */
package com.tencent.grobot.nb.modules;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.common.HandlerUtils;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

@HippyNativeModule(name = "XYPermissionModule")
public class XYPermissionModule extends HippyNativeModuleBase {
    static final String CLASSNAME = "XYPermissionModule";

    public XYPermissionModule(HippyEngineContext context) {
        super(context);
    }

    //检查权限 type 1 相册，其他 麦克风
    @HippyMethod(name = "checkState")
    public void checkState(int type, final Promise promise) {
        // Only 1 selects the photo check; 0, 2, negative and every other value fall through to the
        // microphone.
        switch (type){
            case 1 :
                promise.resolve(checkPhotoAuth());
                break;
            default:
                promise.resolve(checkMicrophoneAuth());
                break;
        }

    }

    @HippyMethod(name = "requestPermission")
    public void requestPermission(int type, final Promise promise) {
        switch (type){
            case 1 :
                requestPhotoAuth(promise);
                break;
            default:
                requestMicrophoneAuth(promise);
                break;
        }
    }


    /**
     * Returns 1 if RECORD_AUDIO is granted, 0 if it is not, or 2 below API 23, where no runtime
     * check exists.
     */
    public int checkMicrophoneAuth(){
        int auth = 0;
        Context context = GRobotApplication.self();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.RECORD_AUDIO);
            if(permissionCheck == PackageManager.PERMISSION_GRANTED){
                auth = 1;
            }else {
                auth = 0;
            }
        }else {
            auth = 2;
        }
        return auth;
    }

    /**
     * Same return codes as checkMicrophoneAuth, for WRITE_EXTERNAL_STORAGE.
     */
    public int checkPhotoAuth(){
        int auth = 0;
        Context context = GRobotApplication.self();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(permissionCheck == PackageManager.PERMISSION_GRANTED){
                auth = 1;
            }else {
                auth = 0;
            }
        } else {
            auth = 2;
        }
        return auth;
    }

    public void requestPhotoAuth(final Promise promise){
        Activity activity ;
        // Activity.requestPermissions exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = GRobotApplication.self();
            activity = (Activity)context;
            //requestPermission
            final Activity finalActivity = activity;
            HandlerUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Request code 100 delivers the user's answer to that activity's
                    // onRequestPermissionsResult, not to this promise. The resolved 1 means the
                    // prompt was issued, not that access was granted.
                    finalActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            100);
                    promise.resolve(1);
                }
            });
        } else {
            promise.resolve(0);
        }
    }

    public void requestMicrophoneAuth(final Promise promise){
        Activity activity ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = GRobotApplication.self();
            activity = (Activity)context;
            //requestPermission
            final Activity finalActivity = activity;
            HandlerUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    finalActivity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                            100);
                    promise.resolve(1);
                }
            });
        } else {
            // Below API 23, no prompt is shown and the promise gets 0.
            promise.resolve(0);
        }
    }
}
