/*
 * Named handler worker that registers itself with its ModuleContext on construction, so
 * getAsyncWorker returns the most recently created one.
 */
package com.tencent.turing;

/**
 * 异步处理器，创建时登记到模块上下文
 */
public final class TuringAsyncWorker extends HandlerWorker {

	public TuringAsyncWorker(ModuleContext moduleContext, String workerName, int priority) {
		super(workerName, priority);
		moduleContext.setAsyncWorker(this);
	}
}
