/*
 * Immutable touch sample: pointer id, x, y, pressure and event time in milliseconds; buildRequest
 * turns time into an offset from the gesture's first point.
 */
package com.tencent.turing;

/**
 * 一个触摸点
 */
public final class ResultItem {

	public final int pointerId;

	public final float x;

	public final float y;

	public final float pressure;

	public final long time;

	ResultItem(int pointerId, float x, float y, float pressure, long time) {
		this.pointerId = pointerId;
		this.x = x;
		this.y = y;
		this.pressure = pressure;
		this.time = time;
	}
}
