/*
 * Base for touch handlers: each subclass decides per MotionEvent action which pointers to record
 * with addPoint and when to pass the collected points to the listener. The points list is reused
 * across gestures, so subclasses clear it at each gesture start and hand out copies.
 */
package com.tencent.turing;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 把一次手势的触摸事件收集成触摸点，结束时交给模块
 */
public abstract class GestureHandler {

	protected final DataListener listener;

	protected final List<ResultItem> points = new ArrayList<ResultItem>();

	public GestureHandler(ModuleContext moduleContext, DataListener listener) {
		this.listener = listener;
	}

	/**
	 * Records the pointer at index with the event time, which all pointers of one event share.
	 */
	protected final void addPoint(MotionEvent event, int index) {
		points.add(new ResultItem(event.getPointerId(index), event.getX(index), event.getY(index),
				event.getPressure(index), event.getEventTime()));
	}

	public abstract void onTouchEvent(MotionEvent event);
}
