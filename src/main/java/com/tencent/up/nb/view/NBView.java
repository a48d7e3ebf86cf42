/*
 * Hosts a Hippy engine inside a RelativeLayout and shows the loaded module's root view once the
 * engine is ready. Every constructor ends in initHippy, which picks the core bundle, adds
 * ExtendPackages to the given provider list and starts the engine with this view as its listener.
 * A zero status in onInitialized, or a successful onLoadResult, leads to loadHippyView, which
 * loads the module on the main thread and attaches its root view after 300 ms. Engine exceptions
 * and failed callbacks lead to onClosedView, which detaches the view and destroys the module and
 * the engine.
 */
package com.tencent.up.nb.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.HippyRootView;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.up.nb.ILoadListener;
import com.tencent.up.nb.NBApplication;
import com.tencent.up.nb.NBLoader;
import com.tencent.up.nb.ParamManager;
import com.tencent.up.nb.common.TLog;
import com.tencent.up.nb.engine.ExtendPackages;
import com.tencent.up.nb.engine.NBExceptionHandler;
import com.tencent.up.nb.image.DrawableTarget;

import java.io.File;
import java.util.ArrayList;

public class NBView extends RelativeLayout implements HippyEngine.EngineListener, ILoadListener {

    /**
     * Created in initHippy during construction, so it is set for the whole life of the view.
     */
    private HippyEngine mHippyEngine;
    /**
     * Root view returned by loadModule; it stays null until the main-thread task in loadHippyView
     * has run.
     */
    private HippyRootView mInstance;
    private Context context;

    public NBView(Context context) {
        // Passes a fresh empty provider list, since initHippy adds to whatever list it is given.
        this(context, null,0,new ArrayList<HippyAPIProvider>());
    }

    public NBView(Context context, ArrayList<HippyAPIProvider> hippyPackages) {
        this(context, null,0,hippyPackages);
    }

    public NBView(Context context, AttributeSet attrs,ArrayList<HippyAPIProvider> hippyPackage) {
        this(context, attrs, 0,hippyPackage);
    }

    public NBView(Context context, AttributeSet attrs, int defStyleAttr, ArrayList<HippyAPIProvider> hippyPackage) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        initHippy(hippyPackage);
    }
    /**
     * 初始化Hippy
     *
     */
    private void initHippy(ArrayList<HippyAPIProvider> hippyPackages) {
        TLog.d("NBView", "initHippy");
        HippyEngine.EngineInitParams initParams = new HippyEngine.EngineInitParams();
        initParams.context = context;
        initParams.imageLoader = new DrawableTarget();
        initParams.debugMode = ParamManager.isDebug();
        initParams.enableLog = false;
        // Uses the base bundle from the downloaded package directory when the file exists there.
        // Otherwise it falls back to the asset of the same name packed in the app.
        File file = new File(NBLoader.getInstance(context).getNBInfo().filePath + File.separator + "base.android.jsbundle");
        if (!file.exists()) {
            initParams.coreJSAssetsPath = "base.android.jsbundle";
            TLog.d("NBView","coreJSAssetsPath");
        } else {
            initParams.coreJSFilePath = file.getPath();
            TLog.d("NBView","coreJSFilePath");
        }

        // Any engine exception closes the view, which also releases the engine if the view is
        // attached.
        initParams.exceptionHandler = new NBExceptionHandler(new NBExceptionHandler.NBExceptionListener() {
            @Override
            public void exception(String type, String exception) {
                TLog.e("NBViewHippy", exception);
                onClosedView();
            }
        });
        // This adds to the caller's own list, so a list reused across views gains one
        // ExtendPackages per construction.
        hippyPackages.add(new ExtendPackages());
        initParams.providers = hippyPackages;
        mHippyEngine = HippyEngine.create(initParams);
        // Initialization reports back through onInitialized on this view.
        mHippyEngine.initEngine(this);
    }


    @Override
    public void onInitialized(int statusCode, String msg) {
        TLog.e("NBView", "onEngineInitialized succ :" + statusCode + "，msg=" + msg);
        // Only status 0 counts as success; any other code closes the view.
        if (statusCode == 0) {
            loadHippyView();
        } else {
            onClosedView();
        }
    }

    @Override
    public void onLoadResult(boolean succ, boolean useNB) {
        TLog.e("NBView", "onLoadResult succ :" + succ);
        // Maps the outcome the same way as onInitialized; the useNB flag is not consulted here.
        if (succ) {
            loadHippyView();
        } else {
            onClosedView();
        }
    }


    /**
     * 加载Hippy view
     *
     */
    private void loadHippyView() {
        TLog.e("NBView", "loadHippyView");
        // Posted to the main looper because engine callbacks may arrive on another thread, and the
        // module's view is created and attached here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HippyEngine.ModuleLoadParams loadParams = new HippyEngine.ModuleLoadParams();
                loadParams.context = context;
                // An empty module name from ParamManager falls back to the component "demo".
                if (TextUtils.isEmpty(ParamManager.getModuleName())) {
                    loadParams.componentName = "demo";
                    TLog.d("loadHippyView","getModuleName null");
                } else {
                    loadParams.componentName = ParamManager.getModuleName();
                }
                // Debug mode loads the entry bundle from assets. Otherwise it comes from the
                // downloaded package directory, the same place initHippy looks for the base
                // bundle.
                if (ParamManager.isDebug()) {
                    loadParams.jsAssetsPath = "index.android.jsbundle";
                } else {
                    String filePath = NBLoader.getInstance(context).getNBInfo().filePath;
                    loadParams.jsFilePath = (filePath + "/index.android.jsbundle");
                    TLog.d("loadHippyView","loadParams.jsFilePath "+loadParams.jsFilePath );
                }
                HippyMap hippyMap = new HippyMap();
                loadParams.jsParams = hippyMap;
                mInstance = mHippyEngine.loadModule(loadParams);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                // The root view is attached 300 ms after loading rather than at once. On Android
                // 8.0 (API 26) and later its default focus highlight is turned off here, because
                // EnterManager's focus pass ran when this NBView was first added and cannot reach
                // it.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addView(mInstance, layoutParams);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mInstance.setDefaultFocusHighlightEnabled(false);
                        }
                    }
                }, 300);

            }
        });
    }


    /**
     * 失败或关闭
     *
     */
    public void onClosedView() {
        // Does nothing unless the view is attached to a ViewGroup, so a detached view keeps its
        // engine until release is called directly.
        ViewParent parent = getParent();
        if (parent != null && parent instanceof ViewGroup) {
            NBApplication.getInstance().setBackground(true);
            ((ViewGroup) parent).removeView(this);
            //退出引擎
            release();
        }
    }

    /**
     * Destroys the loaded module before the engine that owns it.
     */
    public void release() {
        Log.d("hippy", "release");
        mHippyEngine.destroyModule(mInstance);
        mHippyEngine.destroyEngine();
    }

}
