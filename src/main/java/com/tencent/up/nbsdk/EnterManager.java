/*
 * Entry point for a Unity game to open, load and close the NB screen and to relay events to native
 * code. showMainView sends http(s) URLs to initApplication, which sets NBApplication up once and
 * then shows the view at once or has NBLoader fetch the package. loadListener then chooses the NB
 * view, an H5 fallback or failure. showView and showNBView add an NBView to the decor view on the
 * UI thread, tagged NB_VIEW_TAG, which closeMainView finds to tear it down. The static activity,
 * provider list and hasShowMainView flag are shared by these steps.
 */
package com.tencent.up.nbsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.up.nb.ILoadListener;
import com.tencent.up.nb.INBListener;
import com.tencent.up.nb.NBApplication;
import com.tencent.up.nb.NBLoader;
import com.tencent.up.nb.ParamManager;
import com.tencent.up.nb.common.TLog;
import com.tencent.up.nb.common.ViewUtils;
import com.tencent.up.nb.view.NBView;
import com.tencent.up.nbsdk.engine.NBExtendPackages;
import com.tencent.up.nbsdk.jni.JNIManager;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class EnterManager implements INBListener {

    /**
     * Tag set on the added NBView so closeMainView can find it again in the decor view.
     */
    public static final String NB_VIEW_TAG="NB_VIEW_TAG";
    /**
     * Most entry points fill this lazily from UnityPlayer.currentActivity when setActivity has not
     * supplied one; once set, it is kept.
     */
    private static Activity mActivity;

    private volatile static EnterManager sInstance = null;
    /**
     * Synchronized lazy singleton; initApplication registers this instance with NBLoader as its
     * INBListener.
     */
    public static synchronized EnterManager getInstance() {
        if (sInstance == null) {
            sInstance = new EnterManager();
        }
        return sInstance;
    }

    /**
     *  进入NB时调用
     * @param nbUrl
     */
    public static void showMainView(String nbUrl, String params, String urlType) {
        mActivity = (mActivity == null) ? UnityPlayer.currentActivity : mActivity;
        if (TextUtils.isEmpty(nbUrl)) {
            return;
        }
        // Any URL starting with "http", https included, takes the NB loading path. Other schemes
        // are handed to another app via ACTION_VIEW. If startActivity throws, the failure is only
        // logged.
        if (nbUrl.startsWith("http")) {
            initApplication(nbUrl, params,urlType);
        } else {
            if (mActivity != null) {
                try {
                    Uri uri = Uri.parse(nbUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    TLog.e("showMainView ", "other app " + e);
                }
            }
        }
    }

    public static void setMuduleName(String moduleName) {
        mActivity = (mActivity == null) ? UnityPlayer.currentActivity : mActivity;
        NBLoader.getInstance(mActivity).setModuleName(moduleName);
    }
    /**
     * Extra Hippy providers handed to each new NBView. showNBView appends NBExtendPackages and
     * NBView appends ExtendPackages to this same list, so it grows with each opening until
     * closeMainView clears it.
     */
    private static ArrayList<HippyAPIProvider> hippyPackages = new ArrayList<>();
    public static void setExtPackages(ArrayList<HippyAPIProvider> packages) {
        // A null argument leaves the current providers unchanged; otherwise the list's contents
        // are replaced, not merged.
        if (packages == null || hippyPackages == null) {
            return;
        }
        hippyPackages.clear();
        hippyPackages.addAll(packages);
    }

    /**
     * NB关闭时调用
     */
    public static void closeMainView() {
        try {
            if (hippyPackages != null) {
                hippyPackages.clear();
            }
            mActivity = (mActivity == null) ? UnityPlayer.currentActivity : mActivity;
            if (mActivity != null) {
                // The tag lookup and view removal are posted to the UI thread, where Android view
                // changes must happen.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup content = (ViewGroup) mActivity.getWindow().getDecorView();
                        if (null != content) {
                            View vNB = content.findViewWithTag(NB_VIEW_TAG);
                            if (vNB instanceof NBView) {
                                NBView nbView = (NBView) vNB;
                                // onClosedView detaches the view from its parent and releases its
                                // engine. The close is reported to native code whether or not an
                                // NB view was found.
                                nbView.onClosedView();
                                content.removeView(nbView);
                            }
                            JNIManager.reportClose();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private static IEnterManager iEnterManager;
    public static void setIEnterManager(IEnterManager enterManager){
        iEnterManager=enterManager;
    }
    private static void initApplication(String webUrl, String params,String urlType) {
        try {
            // The flag is set before loading starts, so later showMainView calls are ignored while
            // one is pending or shown. It is reset on failure, on the H5 fallback, or when
            // showNBView cannot add the view.
            if (!NBApplication.getInstance().hasShowMainView) {
                TLog.d("nb_java", "initApplication");
                NBApplication.getInstance().hasShowMainView = true;
                NBApplication.getInstance().init(mActivity, params);
                ParamManager.setNBProtocolUrl(webUrl);
                // Debug and local-debug modes skip fetching and show the view straight away.
                if (NBApplication.getInstance().isDebug() || NBApplication.getInstance().isLocalDebug()) {
                    showView(true);
                } else {
                    // urlType selects the source: "1" downloads from webUrl directly, "2" loads
                    // through the URL built by getPackageGetUrl(), and anything else shows the
                    // view with what is already present.
                    if("1".equals(urlType)){
                        NBLoader.getInstance(mActivity).loadByDownloadUrl(webUrl, loadListener);
                    } else if("2".equals(urlType)){
                        NBLoader.getInstance(mActivity).loadByRequestUrl(getPackageGetUrl(), loadListener);
                    }else{
                        showView(true);
                    }
                    // Registered after the load has been started; NBLoader's event reports then
                    // reach this singleton, which forwards them to JNI or to iEnterManager.
                    NBLoader.setINBListener(EnterManager.getInstance());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * useNB false means the H5 fallback: the H5 URL, if any, goes to native code with action code
     * "1008", and the flag is reset so NB can be opened again. With useNB true, a failure calls
     * showView(false), which adds nothing, and a success builds and adds the NB view.
     */
    private static ILoadListener loadListener = new ILoadListener() {
        @Override
        public void onLoadResult(boolean succ, boolean useNB) {
            if (!useNB) {
                TLog.e("nb_java", "showView use h5 :" + ParamManager.getH5Url());
                String h5Url = ParamManager.getH5Url();
                if (!TextUtils.isEmpty(h5Url)) {
                    JNIManager.openActionResult("1008", h5Url);
                }
                NBApplication.getInstance().hasShowMainView = false;
            } else {
                if (!succ) {
                    showView(false);
                    NBApplication.getInstance().hasShowMainView = false;
                } else {
                    showView(true);
                }
            }

        }
    };

    /**
     * A null layout only resets the flag. With succ false no view is created and the flag is
     * reset, so a later showMainView can try again.
     */
    private static void showNBView(FrameLayout.LayoutParams layoutParams, boolean succ) {
        TLog.e("nb_java", "showNBView :");
        if (layoutParams == null) {
            NBApplication.getInstance().hasShowMainView = false;
        } else {
            mActivity = (mActivity == null) ? UnityPlayer.currentActivity : mActivity;
            ViewGroup content = (ViewGroup) mActivity.getWindow().getDecorView();
            if (mActivity != null && null != content) {
                View viewNBView = null;
                if (succ) {
                    // Together with ExtendPackages added inside NBView, this puts both provider
                    // sets on the shared list before the engine starts.
                    hippyPackages.add(new NBExtendPackages());
                    viewNBView = new NBView(mActivity, hippyPackages);
                } else {
                    NBApplication.getInstance().hasShowMainView = false;
                }
                if (viewNBView != null) {
                    viewNBView.setLayoutParams(layoutParams);
                    viewNBView.setTag(NB_VIEW_TAG);

                    // The first SurfaceView in the window is taken out of on-top ordering, so the
                    // NB view added to the decor view can draw above it.
                    SurfaceView surfaceView = findSurfaceChild(content);
                    if (surfaceView != null) {
                        surfaceView.setZOrderOnTop(false);
                        surfaceView.setZOrderMediaOverlay(false);
                        TLog.e("nb_java", "surfaceivew setZOrderOnTop false");
                    }
                    content.addView(viewNBView);
                    // Runs right after the add, so it covers only the NBView and the children it
                    // has at that moment. The Hippy root view attached later has its highlight
                    // turned off in NBView.
                    setFocusHighlight(viewNBView);
                    TLog.e("nb_java", "showNBView addView");
                } else {
                    NBApplication.getInstance().hasShowMainView = false;
                }
            } else {
                NBApplication.getInstance().hasShowMainView = false;
            }
        }
    }

    /**
     * Walks the tree depth-first and turns off the default focus highlight on every ViewGroup and
     * leaf. Below Android 8.0 (API 26) the walk still runs but changes nothing.
     */
    private static void setFocusHighlight(View view) {
        TLog.e("nb_java", "setFocusHighlight");
        if (view instanceof ViewGroup) {
            ViewGroup viewRoot = (ViewGroup) view;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                viewRoot.setDefaultFocusHighlightEnabled(false);
            }

            for (int i = 0; i < viewRoot.getChildCount(); i++) {
                View viewChild = viewRoot.getChildAt(i);
                if (viewChild instanceof ViewGroup) {
                    setFocusHighlight(viewChild);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        viewChild.setDefaultFocusHighlightEnabled(false);
                    }
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                view.setDefaultFocusHighlightEnabled(false);
            }
        }
    }


    /**
     * Depth-first: returns the first SurfaceView found, going on to later siblings when a ViewGroup
     * child holds none.
     */
    private static SurfaceView findSurfaceChild(ViewGroup viewRoot) {
        // A null root and a tree with no SurfaceView both yield null.
        if (null != viewRoot) {
            for (int i = 0; i < viewRoot.getChildCount(); i++) {
                View viewChild = viewRoot.getChildAt(i);
                if (viewChild instanceof ViewGroup) {
                    ViewGroup childGroup = (ViewGroup) viewChild;
                    SurfaceView found = findSurfaceChild(childGroup);
                    if (found != null) {
                        return found;
                    }
                } else if (viewChild instanceof SurfaceView) {
                    return (SurfaceView) viewChild;
                }
            }
        }
        return null;
    }

    private static void showView(boolean succ) {
        TLog.e("nb_java", "showView ");
        mActivity = (mActivity == null) ? UnityPlayer.currentActivity : mActivity;
        // 0 dip gives 0 px margins, so the view fills the decor view.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(
                ViewUtils.dip2px(mActivity, 0), ViewUtils.dip2px(mActivity, 0),
                ViewUtils.dip2px(mActivity, 0), ViewUtils.dip2px(mActivity, 0)
        );
        // The layout params are built on the calling thread, and the view is created and added on
        // the UI thread. mActivity must be non-null by this point.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNBView(layoutParams, succ);
            }
        });
    }

    public static void setActivity(Activity activity) {
        TLog.e("nb_java", "setActivity");
        mActivity = activity;
    }

    /**
     * Builds the package query URL from the protocol URL stored in initApplication. A base without
     * '?' gets four unencoded query parameters appended: with app key K, game id G and open id O,
     * ".../pkg" becomes ".../pkg?appKey=K&gameId=G&openId=O&system=Android". A base that already
     * contains '?' is returned unchanged.
     */
    private static String getPackageGetUrl() {
        String appKey = ParamManager.getAppKey();
        String gameId = ParamManager.getGameId();
        String openId = ParamManager.getOpenId();
        String getUrl = ParamManager.getNBProtocolUrl();
        if(!getUrl.contains("?")){
            getUrl = getUrl + "?appKey=" + appKey
                    + "&gameId=" + gameId
                    + "&openId=" + openId
                    + "&system=Android";
        }

        TLog.d("getPackageGetUrl ", getUrl);
        return getUrl;
    }

    /**
     * Forwards NB event reports straight to native code.
     */
    @Override
    public void reportEventLog(String reportkey, String reportmsg) {
        JNIManager.reportEvent(reportkey,reportmsg);
    }

    @Override
    public void callNativeAction(String actionParams) {
        // The action is dropped without notice when no IEnterManager has been set.
        if(iEnterManager != null)
            iEnterManager.callNativeAction(actionParams);
    }
}
