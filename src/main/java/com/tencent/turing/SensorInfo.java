/*
 * Mutable sensor flags; TuringUtil.initRequest copies sensorMask into each request.
 */
package com.tencent.turing;

public final class SensorInfo {

	public boolean allSensorsAvailable;

	public int sensorMask;
}
