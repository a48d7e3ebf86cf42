package com.tencent.turing;

import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * 单指手势：第二根手指按下后该次手势作废；取消时发出空列表
 */
public final class SingleGestureHandler extends GestureHandler {

	/**
	 * True while only one finger has been down since ACTION_DOWN; once false, the gesture stays
	 * void until the next down.
	 */
	private boolean valid;

	public SingleGestureHandler(ModuleContext moduleContext, DataListener listener) {
		super(moduleContext, listener);
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				points.clear();
				valid = true;
				addPoint(event, 0);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Points collected so far are kept but never sent; the next ACTION_DOWN clears
				// them.
				valid = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (valid) {
					// Only the first finger, at index 0, is tracked.
					addPoint(event, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (valid) {
					addPoint(event, 0);
					// A copy is sent because points is cleared right after.
					listener.sendDataList(new ArrayList<ResultItem>(points));
				}
				points.clear();
				valid = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				points.clear();
				valid = false;
				// The empty list makes handleMessage report code 1.
				listener.sendDataList(new ArrayList<ResultItem>());
				break;
			default:
				break;
		}
	}
}
