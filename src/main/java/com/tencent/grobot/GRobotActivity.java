/*
 * Full-screen, landscape, undimmed activity that hosts the main view. onCreate sets up the window
 * and then calls initGrobot, which registers this activity as the current context and configures
 * EnterManager with an extension package and a module name. It then opens the main view with a
 * JSON bundle built from the stored game parameters. Pressing back clears the current context and
 * closes the main view.
 */
package com.tencent.grobot;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.grobot.common.TLog;
import com.tencent.grobot.nb.engine.XYExtendPackages;
import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.up.nbsdk.EnterManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class GRobotActivity extends Activity {

    public static final String TAG = "GRobotActivity";

    private static final String URL_PREFIX_OFFICIAL = "https://sdk.grobot.example/native/pack/url";
    private static final String URL_PREFIX_TEST = "https://testsdk.grobot.example/native/pack/url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, so this runs right after
        // super.onCreate and before anything else touches the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // A dim amount of 0 keeps whatever lies behind this window from being darkened.
        params.dimAmount = 0f;
        window.setAttributes(params);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置为全屏

        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {// 强制横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏
        }

        initGrobot();
    }

    private void initGrobot() {
        try {

            TLog.e("grobot_java", "initApplication");
            // This makes GRobotApplication.self() return this activity instead of the root context
            // until back is pressed.
            GRobotApplication.getInstance().setCurrContext(GRobotActivity.this);
            EnterManager.setActivity(GRobotActivity.this);
            ArrayList<HippyAPIProvider> extPackages = new ArrayList<>();
            extPackages.add(new XYExtendPackages());
            EnterManager.setExtPackages(extPackages);
            EnterManager.setMuduleName("GRobotSDK");

            JSONObject initBundle = new JSONObject();
            // getGameParam() is null when no parameters were ever parsed. The resulting exception
            // is caught below, and the main view is not opened.
            initBundle.put("gameId", GRobotApplication.getInstance().getGameParam().gameId);
            initBundle.put("openId", GRobotApplication.getInstance().getGameParam().openid);
            initBundle.put("appKey", "xiaoyue");

            String url = URL_PREFIX_OFFICIAL;
            // A debug value of 1 selects the test prefix and any other value keeps the official
            // one. A grobot.nb.url system property, when set, overrides both.
            if (GRobotApplication.getInstance().getGameParam().debug == 1) {
                url = URL_PREFIX_TEST;
            }
            url = System.getProperty("grobot.nb.url", url);

            EnterManager.showMainView(url, initBundle.toString(),"2");
        } catch (Exception e) {
            // Any failure, such as a JSON error or missing parameters, is only printed, which
            // leaves the activity open without the main view.
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The current context is cleared after the default back handling, so self() falls back to
        // the root context from here on.
        GRobotApplication.getInstance().setCurrContext(null);
        XYEnterManager.getInstance().closeMainView();
    }
}
