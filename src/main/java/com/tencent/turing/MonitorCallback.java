package com.tencent.turing;

import android.view.MotionEvent;

/**
 * 把被监控界面的触摸事件转到模块的线程上（消息2）
 */
public final class MonitorCallback {

	private final TuringModule module;

	public MonitorCallback(TuringModule module) {
		this.module = module;
	}

	void onTouchEvent(MotionEvent event) {
		// A copy is posted because the framework recycles the original after dispatch; the handler
		// of message 2 recycles this copy.
		module.sendMessage(2, MotionEvent.obtain(event));
	}
}
