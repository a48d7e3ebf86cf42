/*
 * Gives each subclass its own HandlerThread, whose looper drives a WorkerHandler. That handler
 * passes every message to handleMessage and any thrown Throwable to handleError. The thread starts
 * in the constructor, so the send and post methods work right away. quitThread drops pending
 * messages and callbacks, then stops the looper. Most send helpers fill what, arg1, arg2 and obj,
 * with -1 for an argument not given, and differ only in delay and queue position.
 */
package com.tencent.turing;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

/**
 * 基于HandlerThread的消息处理器
 *
 */
public abstract class HandlerWorker {
	
	private Handler handler;
	
	private HandlerThread handlerThread;
	
	public HandlerWorker(String workerName) {
		initThread(workerName, Process.THREAD_PRIORITY_DEFAULT);
	}

	public HandlerWorker(String workerName, int priority) {
		initThread(workerName, priority);
	}

	private void initThread(String workerName, int priority) {
		// A null or empty name falls back to "worker_thread".
		workerName = TextUtils.isEmpty(workerName) ? "worker_thread" : workerName;
		handlerThread = new HandlerThread(workerName, priority);
		handlerThread.start();
		// getLooper waits until the started thread has its looper ready, so the handler is bound
		// to the new thread rather than the caller's.
		this.handler =  new WorkerHandler(this, handlerThread.getLooper());
	}
	
	/**
	 * Does nothing by default. It is called on the worker thread, so overrides must not assume the
	 * caller's thread.
	 */
	public void handleMessage(Message msg) {
		
	}
	
	public void handleError(Throwable throwable) {
		
	}
	
	public final Handler getHandler() {
		return handler;
	}
	
	public final boolean isAlive() {
		if (this.handlerThread != null) {
			return this.handlerThread.isAlive();
		}
		return false;
	}
	
	protected final void quitThread() {
		if (this.handler != null) {
			// Passing null removes every pending callback and message of this handler before the
			// looper quits.
			this.handler.removeCallbacksAndMessages(null);
		}
		if (this.handlerThread != null) {
			// After quit the queue is discarded, and later sends on this handler are not
			// delivered.
			this.handlerThread.quit();
		}
	}
	
	protected final void sendWhat(int msgId) {
		sendMessage(msgId, null);
	}
	
	protected final void sendDelayedMessage(final int msgId, final Object msgObj, long totalDelay) {
		
		if (handler != null) {
			this.sendMessageInternal(msgId, -1, 
					-1, msgObj, 
					totalDelay);
		}
	}
	
	protected final void sendMessage(int msgId, Object msgObj) {
		if (this.handler != null) {
			this.sendMessageWithArg(msgId, -1, msgObj);
		}
	}

	/**
	 * arg2 is set to -1, and the message is queued with no delay behind anything already waiting.
	 */
	protected final void sendMessageWithArg(int msgId, int msgArg1, Object msgObject) {
		
		if (this.handler == null) {
			return;
		}
		
		if (this.handler == null) {
			return;
		}
		
		this.sendMessageInternal(msgId, msgArg1, -1, msgObject, 0);
	}
	
	/**
	 * Unlike the other helpers, this one leaves arg2 at the obtained message's default instead of
	 * -1.
	 */
	protected final void sendMessageDelayedWithArg(int msgId, int msgArg1, 
			Object msgObject, long delayMillis) {
		
		if (this.handler != null) {
			Message m = this.handler.obtainMessage();
			m.what = msgId;
			m.arg1 = msgArg1;
			m.obj = msgObject;
			this.handler.sendMessageDelayed(m, delayMillis);
		}
	}
	
	/**
	 * 发送消息
	 * 
	 * @param msgId
	 * @param msgArg1
	 * @param msgArg2
	 * @param msgObject
	 * @param delayMillis
	 */
	private void sendMessageInternal(int msgId, int msgArg1, int msgArg2, 
			Object msgObject, long delayMillis) {
		if (this.handler != null) {
			Message msg = this.handler.obtainMessage();
			msg.what = msgId;
			msg.arg1 = msgArg1;
			msg.arg2 = msgArg2;
			msg.obj = msgObject;
			this.handler.sendMessageDelayed(msg, delayMillis);
		}
	}
	
	/**
	 * 发送队头消息
	 * 
	 * @param messageId
	 * @param messageObject
	 */
	protected final void sendFrontMessage(int messageId, Object messageObject) {		

		if (this.handler == null) {
			return;
		}
		
		if (this.handler == null) {
			return;
		}
		
		Message msg = this.handler.obtainMessage();
		msg.what = messageId;
		msg.arg1 = -1;
		msg.arg2 = -1;
		msg.obj = messageObject;
		// Front-of-queue insertion makes this message run before every message already queued.
		this.handler.sendMessageAtFrontOfQueue(msg);		
	}
	
	/**
	 * 发送任务
	 * 
	 * @param task
	 */
	public final void postTask(SafeRunnable task) {
		if (task != null) {
			// A zero delay appends the task to the current queue. Because the task is a
			// SafeRunnable, its own run catches its errors.
			this.handler.postDelayed(task, 0);
		}
	}
}
