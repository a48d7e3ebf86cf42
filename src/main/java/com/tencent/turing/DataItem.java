/*
 * Immutable holder for one multi-finger gesture, built by MultiGestureHandler and unpacked by
 * MasterManager.handleMessage.
 */
package com.tencent.turing;

import java.util.List;

/**
 * 一次多指手势：全部触摸点和最多同时按下的手指数
 */
public final class DataItem {

	public final List<ResultItem> points;

	public final int pointerCount;

	DataItem(List<ResultItem> points, int pointerCount) {
		this.points = points;
		this.pointerCount = pointerCount;
	}
}
