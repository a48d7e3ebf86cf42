package com.tencent.turing;

import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * 多指手势：全部手指抬起时，若曾有两指以上同时按下则发出；取消时发出空数据
 */
public final class MultiGestureHandler extends GestureHandler {

	/**
	 * Highest pointer count seen in the current gesture; reset to 1 at each ACTION_DOWN.
	 */
	private int maxPointers;

	public MultiGestureHandler(ModuleContext moduleContext, DataListener listener) {
		super(moduleContext, listener);
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				points.clear();
				maxPointers = 1;
				addPoint(event, 0);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				// getPointerCount includes the pointer going down or up, so a second finger down
				// gives 2.
				maxPointers = Math.max(maxPointers, event.getPointerCount());
				addPoint(event, event.getActionIndex());
				break;
			case MotionEvent.ACTION_MOVE:
				// Every current pointer is recorded on each move, so a two-finger drag adds two
				// points per event.
				for (int i = 0; i < event.getPointerCount(); i++) {
					addPoint(event, i);
				}
				break;
			case MotionEvent.ACTION_UP:
				// The last finger up is the only pointer left, at index 0.
				addPoint(event, 0);
				if (maxPointers >= 2) {
					// A copy is sent because points is cleared and reused right after; a gesture
					// that stayed single-finger ends with no callback at all.
					listener.sendData(new DataItem(new ArrayList<ResultItem>(points), maxPointers));
				}
				points.clear();
				break;
			case MotionEvent.ACTION_CANCEL:
				points.clear();
				// No points and count 0; handleMessage sees the empty list and reports code 1.
				listener.sendData(new DataItem(new ArrayList<ResultItem>(), 0));
				break;
			default:
				break;
		}
	}
}
