/*
 * Shared per-job state handed to modules: the Android context, the job, sensor info, statistics
 * and storage managers, a task executor and two late-bound references. The exception handler
 * arrives through setEngine and the async worker registers itself from its own constructor, so
 * both read as null until then.
 */
package com.tencent.turing;

import android.content.Context;

import com.tencent.turingsmi.sdk.TuringSMIJob;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 模块上下文
 */
public final class ModuleContext {

	private final Context context;

	private final TuringSMIJob job;

	private final SensorInfo sensorInfo = new SensorInfo();

	private final StatisticsManager statisticsManager;

	private final StorageManager storageManager;

	/**
	 * Single thread, so submitted tasks run one at a time in submission order.
	 */
	private final Executor taskExecutor = Executors.newSingleThreadExecutor();

	private ExceptionHandler exceptionHandler;

	/**
	 * volatile so a worker registered on one thread is visible to readers on others.
	 */
	private volatile TuringAsyncWorker asyncWorker;

	public ModuleContext(Context context, TuringSMIJob job) {
		this.context = context;
		this.job = job;
		this.statisticsManager = new StatisticsManager(this);
		this.storageManager = new StorageManager(context);
	}

	public void setEngine(TuringEngine engine) {
		// The engine is kept only as its ExceptionHandler view; MasterManager forwards caught
		// exceptions to it.
		this.exceptionHandler = engine;
	}

	public Context getContext() {
		return context;
	}

	public TuringSMIJob getJob() {
		return job;
	}

	public SensorInfo getSensorInfo() {
		return sensorInfo;
	}

	public StatisticsManager getStatisticsManager() {
		return statisticsManager;
	}

	public ExceptionHandler getExceptionHandler() {
		return exceptionHandler;
	}

	/**
	 * Same instance as getStorageManager.
	 */
	public StorageManager getStorage() {
		return storageManager;
	}

	public StorageManager getStorageManager() {
		return storageManager;
	}

	void setAsyncWorker(TuringAsyncWorker asyncWorker) {
		this.asyncWorker = asyncWorker;
	}

	public TuringAsyncWorker getAsyncWorker() {
		return asyncWorker;
	}

	public Executor getTaskExecutor() {
		return taskExecutor;
	}
}
