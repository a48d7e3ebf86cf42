// Stand-in for the Hippy JS engine's base of native view components: builds the view and applies JS props.
package com.tencent.mtt.hippy.uimanager;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;

import java.lang.reflect.Method;

public abstract class HippyViewController<T extends View> {
    protected abstract T createViewImpl(Context context);

    protected void onManageChildComplete(T view) {
    }

    public void dispatchFunction(T view, String functionName, HippyArray params) {
    }

    public T createView(Context context, HippyMap props) throws Exception {
        T view = createViewImpl(context);
        for (Method m : getClass().getMethods()) {
            HippyControllerProps p = m.getAnnotation(HippyControllerProps.class);
            // Absent props are skipped and annotation defaults unread; Hippy applies those
            // defaults to a null prop.
            if (p != null && props != null && props.containsKey(p.name())) {
                m.invoke(this, view, props.get(p.name()));
            }
        }
        onManageChildComplete(view);
        return view;
    }
}
