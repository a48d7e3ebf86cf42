/*
 * Queries an engine's ready, paused, recording and notify flags.
 */
package com.tencent.turing;

public interface EngineListener {

	boolean isReady();

	boolean isPaused();

	boolean isRecording();

	boolean isNotifyEnabled();
}
