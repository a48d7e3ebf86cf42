// Stand-in for the Hippy JS engine's module registry: calls native modules as JS would and records calls to JS.
package com.tencent.mtt.hippy.modules;

import android.util.Log;

import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.modules.javascriptmodules.HippyJavaScriptModule;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class HippyModuleManager {
    private final HippyEngineContext mContext;
    private final HashMap<String, HippyNativeModuleBase> mNativeModules = new HashMap<>();
    private final List<Object[]> mJsCalls = new ArrayList<>();

    public HippyModuleManager(HippyEngineContext context) {
        mContext = context;
    }

    public void addNativeModule(HippyNativeModuleBase module) {
        HippyNativeModule annotation = module.getClass().getAnnotation(HippyNativeModule.class);
        if (annotation != null) {
            mNativeModules.put(annotation.name(), module);
        }
    }

    /** Calls a module method by its JS names; returns the Promise handed to it, if it takes one. */
    public Promise callNativeMethod(String moduleName, String methodName, Object... args) {
        HippyNativeModuleBase module = mNativeModules.get(moduleName);
        if (module == null) {
            mContext.handleException(new IllegalArgumentException("no module " + moduleName));
            return null;
        }
        for (Method m : module.getClass().getMethods()) {
            HippyMethod annotation = m.getAnnotation(HippyMethod.class);
            if (annotation == null || !annotation.name().equals(methodName)) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            Promise promise = null;
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    values[i] = promise = new Promise();
                } else {
                    values[i] = convert(types[i], next < args.length ? args[next] : null);
                    next++;
                }
            }
            try {
                m.invoke(module, values);
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                mContext.handleException(t instanceof Exception ? (Exception) t : new RuntimeException(t));
            } catch (Exception e) {
                mContext.handleException(e);
            }
            return promise;
        }
        mContext.handleException(new IllegalArgumentException("no method " + moduleName + "." + methodName));
        return null;
    }

    private static Object convert(Class<?> type, Object v) {
        Number n = v instanceof Number ? (Number) v : 0;
        if (type == int.class) {
            return n.intValue();
        } else if (type == long.class) {
            return n.longValue();
        } else if (type == double.class) {
            return n.doubleValue();
        } else if (type == boolean.class) {
            return Boolean.TRUE.equals(v);
        }
        return v;
    }

    /** The JS side runs no code here: each call is recorded as {module, method, args...} and logged. */
    @SuppressWarnings("unchecked")
    public <T extends HippyJavaScriptModule> T getJavaScriptModule(Class<T> cls) {
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (proxy, method, args) -> {
            Object[] call = new Object[2 + (args == null ? 0 : args.length)];
            call[0] = cls.getSimpleName();
            call[1] = method.getName();
            if (args != null) {
                System.arraycopy(args, 0, call, 2, args.length);
            }
            synchronized (mJsCalls) {
                mJsCalls.add(call);
            }
            Log.d("HippyJs", Arrays.toString(call));
            return null;
        });
    }

    public List<Object[]> getJsCalls() {
        synchronized (mJsCalls) {
            return new ArrayList<>(mJsCalls);
        }
    }
}
