/*
 * Coordinates counter statistics. addCount and removeStatistics hand their work to the module's
 * async worker as CountingTask and DeleteStatisticsTask. takeStatistics drops the in-memory holder
 * and returns the statistics files read from storage. The holder is shared with CountingTask, and
 * in the shown code it is read and replaced only under this object's monitor.
 */
package com.tencent.turing;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Map;

public final class StatisticsManager {
	
	/**
	 * 
	 * Holder类
	 *
	 */
	final class StatisticsHolder {
		StatisticsStorage storage;
		public StatisticsHolder() {
			storage = new StatisticsStorage();
		}
	}
		
	ModuleContext moduleContext;
	
	/**
	 * Soft, so the counters can be reclaimed under memory pressure. CountingTask builds a new
	 * holder when this is null or cleared.
	 */
	SoftReference<StatisticsHolder> holder = null;
	
	/**
	 * 构造函数
	 * 
	 * @param moduleContext
	 */
	public StatisticsManager(ModuleContext moduleContext) {
		super();
		this.moduleContext = moduleContext;
	}

	/**
	 * 更新计数
	 * 
	 * @param groupKey
	 * @param count
	 */
	public final void addCount(int groupKey, int count) {
		CountingTask task = new CountingTask(this, groupKey, count);
		TuringAsyncWorker asyncWorker = this.moduleContext.getAsyncWorker();
		asyncWorker.postTask(task);
	}
	
	/**
	 * 读取统计文件
	 * 
	 * @return
	 */
	public final Map<File, String> takeStatistics() {
		Map<File, String> map = null;

		//1.将StatisticsHolder清空
		synchronized (this) {
			// Dropping the holder makes the next CountingTask create a new holder, instead of
			// adding to the counts being handed out here.
			holder = null;
		}
		
		//2.读取文件
		if (moduleContext != null) {
			StorageManager storage = moduleContext.getStorage();
			map = storage.getStatisticsMap();
		}
		
		return map;
	}
	
	/**
	 * 删除统计文件
	 * 
	 * @param statisticsMap
	 */
	public final void removeStatistics(Map<File, String> statisticsMap) {		
		if (statisticsMap == null || statisticsMap.isEmpty()) {
			return;
		}

		//2.在异步任务中删除文件
		DeleteStatisticsTask task = new DeleteStatisticsTask(this, statisticsMap);
		TuringAsyncWorker asyncWorker = this.moduleContext.getAsyncWorker();
		asyncWorker.postTask(task);
	}
}
