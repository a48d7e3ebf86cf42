/*
 * Registers the NBWebView component with Hippy. It creates the view, handles a loadPage call from
 * script by loading the first argument as a URL, and loads the pageUrl property whenever that
 * property is set.
 */
package com.tencent.up.nb.component;

import android.content.Context;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.up.nb.common.TLog;

@HippyController(name = "NBWebView")
public class NBWebViewController extends HippyViewController<NBWebView>
{
    @Override
    protected NBWebView createViewImpl(Context context)
    {
        return new NBWebView(context);
    }

    @Override
    protected void onManageChildComplete(NBWebView hippyWebView)
    {
        TLog.d("MyViewController", "onManageChildComplete");
    }

    @Override
    public void dispatchFunction(NBWebView view, String functionName, HippyArray params)
    {
        // Only loadPage is acted on here. Every function name, loadPage included, is then passed
        // on to the base class.
        switch (functionName)
        {
            case "loadPage":
                String url = params.getString(0);
                view.loadUrl(url);
                break;
        }
        super.dispatchFunction(view, functionName, params);
    }

    @HippyControllerProps(name = "pageUrl", defaultType = "string", defaultString = "")
    public void setUrl(NBWebView nBWebView, String url)
    {
        if (!url.startsWith("http"))
        {
            url = "http://" + url;
        }
        nBWebView.loadUrl(url);
    }
}
