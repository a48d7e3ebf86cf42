/*
 * Binds a HandlerWorker to a looper and runs each message through its handleMessage. Any Throwable
 * raised there goes to the worker's handleError, so the looper thread keeps running.
 */
package com.tencent.turing;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 安全的Handler
 *
 */
final class WorkerHandler extends Handler {
	
	private HandlerWorker worker;

	WorkerHandler(HandlerWorker worker, Looper looper) {
		super(looper);		
		this.worker = worker;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		try {
			worker.handleMessage(msg);
		}
		catch (Throwable throwable) {
			worker.handleError(throwable);			
		}
	}
}
