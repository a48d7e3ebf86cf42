/*
 * Runs on the async worker to add a count to one integer key of the shared statistics storage,
 * then writes that storage's whole content to its file. All of the work holds the
 * StatisticsManager monitor, the same lock takeStatistics takes when it drops the holder. Any
 * failure goes through SafeRunnable to the module's exception handler.
 */
package com.tencent.turing;

import android.text.TextUtils;

import java.lang.ref.SoftReference;

final class CountingTask extends SafeRunnable {
	
	private StatisticsManager owner;
	private int key;
	private int count;
	
	/**
	 * 构造函数
	 * 
	 * @param owner
	 * @param key
	 * @param count
	 */
	CountingTask(StatisticsManager owner, int key, int count) {
		super();
		this.owner = owner;
		this.key = key;
		this.count = count;
	}

	@Override
	public final void doRun() {
		synchronized (this.owner) {
			// The holder sits behind a SoftReference, so it may have been cleared by the GC or by
			// takeStatistics. In either case a new holder is created and published on the owner
			// before counting.
			StatisticsManager.StatisticsHolder current = this.owner.holder == null ? null : this.owner.holder.get();
			if (current == null)  {
				current = this.owner.new StatisticsHolder();
				this.owner.holder = new SoftReference<StatisticsManager.StatisticsHolder>(current);
			}
			
			StatisticsStorage storage = current.storage;			
			if (storage == null) {
				return;
			}
						 
			//1.累加计数
			String curCountStr = storage.getValue(key);
			// Worked example: a stored value "7" and a count of 3 store "10". A null or empty
			// stored value leaves just the count. A non-numeric stored value throws
			// NumberFormatException, which ends up in handleCatchException.
			int curCount = this.count;
			if (!TextUtils.isEmpty(curCountStr)) {
				int countInFile = Integer.valueOf(curCountStr);
				curCount += countInFile;
			}
			storage.setValue(key, String.valueOf(curCount));

			//2.写文件
            String filePath = storage.getStatisticsPath();
            String content = storage.getStatisticsContent();
            // The file is written only when the storage reports both a path and content and a
            // module context exists. Otherwise the new total stays only in memory.
            if (!TextUtils.isEmpty(filePath) && 
            		!TextUtils.isEmpty(content) && 
            		this.owner.moduleContext != null) {
            	this.owner.moduleContext.getStorage().writeFile(filePath, content.getBytes());
            }
		}
	}
	
	@Override
	public final void handleCatchException(Throwable tr) {
		// Failures are tagged "countingStatistics" so they can be told apart from the other tasks'
		// reports.
		if (this.owner.moduleContext != null) {
			ExceptionHandler handler = this.owner.moduleContext.getExceptionHandler();
			if (handler != null) {
				handler.handleCatchException(tr, "countingStatistics");
			}
		}		
	}
}
