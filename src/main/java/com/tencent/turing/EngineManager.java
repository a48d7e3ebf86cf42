/*
 * Lifecycle contract for engine modules: stop must be implemented, while startEngine and
 * stopImmediately default to reporting failure with false.
 */
package com.tencent.turing;

import com.tencent.turingsmi.sdk.StartConfig;
import com.tencent.turingsmi.sdk.StopConfig;

public interface EngineManager extends ExceptionHandler {

	default boolean startEngine(StartConfig.Builder builder, MasterCallback callback) {
		return false;
	}

	boolean stop(StopConfig.Builder builder);

	default boolean stopImmediately() {
		return false;
	}
}
