/*
 * Fans every touch event out to all registered GestureHandlers and drops them all on stop. The
 * copy-on-write list lets a handler be added while a dispatch loop is iterating without a
 * ConcurrentModificationException.
 */
package com.tencent.turing;

import android.view.MotionEvent;

import com.tencent.turingsmi.sdk.StopConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 把被监控界面的触摸事件交给各手势处理器
 */
public final class GestureListenerManager implements EngineManager {

	private final List<GestureHandler> handlers = new CopyOnWriteArrayList<GestureHandler>();

	public void addGestureHandler(GestureHandler handler) {
		handlers.add(handler);
	}

	public void onTouchEvent(MotionEvent event) {
		for (GestureHandler handler : handlers) {
			handler.onTouchEvent(event);
		}
	}

	@Override
	public boolean stop(StopConfig.Builder builder) {
		// After this, touch events reach no handler until handlers are added again.
		handlers.clear();
		return true;
	}

	@Override
	public boolean handleCatchException(Throwable throwable, String channel) {
		return false;
	}
}
