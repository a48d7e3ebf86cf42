/*
 * Process-wide singleton that hooks an Activity's window: startMonitor replaces its
 * Window.Callback with a dynamic proxy and remembers the original callback and the
 * GestureListenerManager per activity. The proxy hands each dispatchTouchEvent to the
 * MonitorCallback, then forwards every call unchanged to the original, so dispatch results stay
 * the same. stopMonitor restores the original and stops the manager; both methods lock the
 * instance.
 */
package com.tencent.turing;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * 监控界面的触摸：包装窗口的Window.Callback，触摸事件先交给MonitorCallback再照常分发
 */
public final class MonitorManager {

	private static final MonitorManager INSTANCE = new MonitorManager();

	/**
	 * Activities used as keys stay reachable until stopMonitor is called for each.
	 */
	private final Map<Activity, Window.Callback> originals = new HashMap<Activity, Window.Callback>();

	private final Map<Activity, GestureListenerManager> managers = new HashMap<Activity, GestureListenerManager>();

	public static MonitorManager getInstance() {
		return INSTANCE;
	}

	public synchronized boolean startMonitor(Activity activity, GestureListenerManager manager,
			final MonitorCallback callback) {
		Window window = activity.getWindow();
		// Refuses a second hook on the same activity, so a proxy never wraps a proxy; also refuses
		// when there is no window.
		if (window == null || originals.containsKey(activity)) {
			return false;
		}
		final Window.Callback original = window.getCallback();
		Window.Callback wrapper = (Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
				new Class<?>[] {Window.Callback.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// Only touch dispatch is observed; key, focus and other callbacks pass
						// straight through.
						if ("dispatchTouchEvent".equals(method.getName())) {
							callback.onTouchEvent((MotionEvent) args[0]);
						}
						try {
							// Reflection wraps thrown exceptions in InvocationTargetException;
							// unwrapping rethrows the original callback's own exception.
							return method.invoke(original, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
		// The swap and both map updates happen under one lock, so stopMonitor never sees them half
		// done.
		window.setCallback(wrapper);
		originals.put(activity, original);
		managers.put(activity, manager);
		return true;
	}

	public synchronized void stopMonitor(Activity activity) {
		if (!originals.containsKey(activity)) {
			return;
		}
		activity.getWindow().setCallback(originals.remove(activity));
		// stop clears that manager's gesture handlers.
		managers.remove(activity).stop(null);
	}
}
