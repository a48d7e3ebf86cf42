/*
 * Deletes, on the async worker, each file used as a key in a statistics map, while holding the
 * same StatisticsManager monitor that counting and taking statistics use.
 */
package com.tencent.turing;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

final class DeleteStatisticsTask extends SafeRunnable {
	
	private StatisticsManager owner;
	
	private Map statisticsMap;		

	/**
	 * 构造函数
	 * 
	 * @param owner
	 * @param statisticsMap
	 */
	DeleteStatisticsTask(StatisticsManager owner, Map statisticsMap) {
		super();
		this.owner = owner;
		this.statisticsMap = statisticsMap;
	}


	@Override
	public final void doRun() {
		synchronized (this.owner) {
            // Only the keys are used and the values are ignored. Keys are cast to File, so a map
            // with another key type fails here and the error reaches handleCatchException.
            Iterator iter = statisticsMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                TuringUtil.deleteFile((File)entry.getKey());
            }
		}
	}
	
	@Override
	public final void handleCatchException(Throwable tr) {
		if (this.owner.moduleContext != null) {
			ExceptionHandler handler = this.owner.moduleContext.getExceptionHandler();
			if (handler != null) {
				handler.handleCatchException(tr, "delStatisticsStorage");
			}
		}
	}	
		
}
