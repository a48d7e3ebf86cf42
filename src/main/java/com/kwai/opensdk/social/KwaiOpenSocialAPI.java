/*
 * Singleton bridge between a host app and the Kwai client for sharing and profile commands. The
 * host calls init first to store the application context and app id and to register a broadcast
 * receiver. sendReq checks the request and the installed client, then starts LoadingActivity with
 * a bundle of caller data. Results come back through handleIntent, either from the receiver's
 * callback broadcast or from a handler activity. handleIntent turns the extras into a typed
 * response and passes it to the single registered listener. The loading listener is told to finish
 * when the client's created broadcast arrives or any intent is handled.
 */
package com.kwai.opensdk.social;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.kwai.auth.utils.PackageUtil;
import com.kwai.opensdk.social.cmd.ShareMessageToKwai;
import com.kwai.opensdk.social.cmd.ShowProfile;
import com.kwai.opensdk.social.model.base.BaseReq;
import com.kwai.opensdk.social.model.base.BaseResp;
import com.kwai.opensdk.social.utils.Utils;

/**
 * Kwai OpenSocial API.
 *
 */
public final class KwaiOpenSocialAPI {

    /**
     * Application context set by init; checkInitState throws while it is null.
     */
    private Context mContext;

    /**
     * App id put into every request bundle; it must also be non-null for checkInitState.
     */
    private String mAppid;

    /**
     * Notified on the created broadcast and at the start of every non-null handleIntent call.
     */
    private IFinishLoadingListener mLoadingListener;

    /**
     * Routes the callback action into handleIntent and only ends loading for the created action;
     * other actions and null intents are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if ("com.kwai.opensdk.social.ACTION_CALLBACK".equals(intent.getAction())) {
                handleIntent(intent);
            } else if ("com.kwai.opensdk.social.ACTION_OPEN_SOCIAL_CREATED".equals(intent.getAction())) {
                if (mLoadingListener != null) {
                    mLoadingListener.finishLoading();
                }
            }
        }
    };

    private KwaiOpenSocialAPI() {
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.kwai.opensdk.social.ACTION_CALLBACK");
        intentFilter.addAction("com.kwai.opensdk.social.ACTION_OPEN_SOCIAL_CREATED");
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    public void setFinishLoadingListener(IFinishLoadingListener loadingListener) {
        this.mLoadingListener = loadingListener;
    }

    //懒汉单例
    private static final class LazyHolder {
        /**
         * The holder class is initialised on the first getInstance call, so the instance is
         * created lazily and once, using the JVM's class-initialisation guarantee.
         */
        private static final KwaiOpenSocialAPI INSTANCE = new KwaiOpenSocialAPI();
    }

    public static KwaiOpenSocialAPI getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void init(Context context, String appId) {
        // Only the application context is kept, so the singleton never holds on to a passed
        // Activity.
        this.mContext = context.getApplicationContext();
        this.mAppid = appId;
        registerReceiver();
    }

    /**
     * 发送请求到快手客户端
     *
     * @param req
     * @param activity
     * @return
     */
    public boolean sendReq(BaseReq req, Activity activity) {
        // Init, a null request and failed checkArgs throw. A missing or invalid app gives -1005,
        // and a client with no support level gives -1006. Both are sent to the listener and return
        // false.
        checkInitState();
        if (req == null) {
            throw new IllegalStateException("req must be not null.");
        }
        if (!req.checkArgs()) {
            throw new IllegalStateException("req checkArgs fail.");
        }
        if (!validateKwaiApp()) {
            BaseResp baseResp = getEmptyResp(req);
            baseResp.errorCode = -1005;
            baseResp.errorMsg = "Please install latest kwai app";
            notifyResp(baseResp);
            return false;
        }

        if (!isKwaiAppSupport()) {
            BaseResp baseResp = getEmptyResp(req);
            baseResp.errorCode = -1006;
            baseResp.errorMsg = "Please install latest kwai app that support kwai open social api";
            notifyResp(baseResp);
            return false;
        }
        // The bundle carries the app id, the caller's package, the SDK version string, and then
        // the request's own fields added by toBundle.
        Intent intent = new Intent(mContext, LoadingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("kwai_bundle_key_app_id", mAppid);
        bundle.putString("kwai_bundle_key_calling_package_name", mContext.getPackageName());
        bundle.putString("kwai_open_social_sdk_version", "0.9.10");
        req.toBundle(bundle);
        intent.putExtras(bundle);
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            // A non-activity context cannot start an activity without a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        return true;
    }

    /**
     * 供外部自行在自己的Activity中调用，如果使用DefaultKwaiOpenSocialHandlerActivity则不用调用该方法
     *
     * @param intent
     */
    public void handleIntent(Intent intent) {
        // A null intent returns at once, before even the init check.
        if (intent != null) {
            checkInitState();
            String command = intent.getStringExtra("kwai_bundle_key_command");
            // Loading ends before the command check, so intents without a command still dismiss
            // it.
            if (mLoadingListener != null) {
                mLoadingListener.finishLoading();
            }
            if (command == null) {
                return;
            }
            BaseResp baseResp = null;
            // The command picks the Resp type that parses the extras; an unknown command leaves
            // baseResp null, and that null is still passed to the listener.
            switch (command) {
                case "share_message":
                    baseResp = new ShareMessageToKwai.Resp(intent.getExtras());
                    break;
                case "show_profile":
                    baseResp = new ShowProfile.Resp(intent.getExtras());
                    break;
                default:
                    //不支持
                    break;
            }
            notifyResp(baseResp);
        }
    }

    /**
     * Only one result listener is held; registering another replaces it.
     */
    private IKwaiOpenSocialListerer mListener;

    /**
     * 请在合适的地方注册调用结果监听
     *
     * @param kwaiOpenSocialListerer 调用结果监听
     */
    public void registerKwaiOpenSocialListerer(@NonNull IKwaiOpenSocialListerer kwaiOpenSocialListerer) {
        if (kwaiOpenSocialListerer != null) {
            this.mListener = kwaiOpenSocialListerer;
        }
    }

    /**
     * 请务必在合适的地方反注册调用结果监听，例如onDestory
     *
     * @param kwaiOpenSocialListerer
     */
    public void unRegisterKwaiOpenSocialListerer(@NonNull IKwaiOpenSocialListerer kwaiOpenSocialListerer) {
        // The listener is cleared only when the same instance is passed, so an older owner's
        // unregister cannot remove a newer listener.
        if (kwaiOpenSocialListerer == mListener) {
            this.mListener = null;
        }
    }

    private boolean isKwaiAppSupport() {
        // Any positive level counts as supported; a missing client or missing meta-data gives 0.
        return Utils.getKwaiAppSupportOpenSocialAPILevel(mContext) > 0;
    }

    private void notifyResp(BaseResp response) {
        // Responses are dropped when no listener is registered.
        if (mListener != null) {
            mListener.onResult(response);
        }
    }

    /**
     * 根据Req构造一个返回体
     *
     * @param baseReq
     * @return
     */
    private BaseResp getEmptyResp(BaseReq baseReq) {
        BaseResp baseResp = null;
        // Uses the same command strings as handleIntent, but builds empty responses used for local
        // error results.
        switch (baseReq.getCommand()) {
            case "share_message":
                baseResp = new ShareMessageToKwai.Resp();
                break;
            case "show_profile":
                baseResp = new ShowProfile.Resp();
                break;
            default:
                //不支持
                break;
        }
        if (baseResp != null) {
            // Copying openId and transaction lets the caller match the error response to its
            // request.
            baseResp.openId = baseReq.openId;
            baseResp.transaction = baseReq.transaction;
        }
        return baseResp;
    }


    private boolean validateKwaiApp() {
        return PackageUtil.validateApp(this.mContext);
    }

    private void checkInitState() {
        // Both fields are set only by init.
        if (mContext == null || mAppid == null) {
            throw new IllegalStateException("KwaiOpenSocialAPI API must be initialized.");
        }
    }
}
