/*
 * Wraps run so any Throwable from doRun, Errors included, goes to handleCatchException instead of
 * escaping to the thread. The default handler drops it.
 */
package com.tencent.turing;

/**
 * 安全的Runnable
 *
 */
public abstract class SafeRunnable implements Runnable{
	
	@Override
	public void run() {
		try {
			doRun();
		}
		catch (Throwable e) {
			handleCatchException(e);			
		}
	}
	
	public abstract void doRun();
	
	public void handleCatchException(Throwable tr) {

	}
	
}
