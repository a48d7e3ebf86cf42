/*
 * Runs one capture session: startEngine installs a GestureListenerManager under key 10, starts
 * gesture monitoring and subscribes to accelerometer, gyroscope and gravity sensors on the
 * module's handler. Message 2 carries a touch event, which is fed to that manager; message 3
 * carries a finished gesture, which handleMessage turns into a TuringRequest through buildRequest.
 * Sensor readings gather in a bounded buffer between gestures, are attached to the next request
 * and then cleared. halt undoes all of this and runs before every start, so repeated starts never
 * register twice.
 */
package com.tencent.turing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Message;
import android.view.MotionEvent;

import com.tencent.turingsmi.sdk.StartConfig;
import com.tencent.turingsmi.sdk.StopConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 主管理器：监控界面的手势、读取传感器，每次手势结束把数据做成TuringRequest交给onMasterData
 */
public final class MasterManager extends TuringModule implements SensorEventListener {

	/**
	 * Requested sensor types; any the device lacks are skipped in startEngine.
	 */
	private static final int[] SENSORS = new int[] {Sensor.TYPE_ACCELEROMETER,
			Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY };

	/**
	 * Buffer cap: at this size the oldest reading is dropped for each new one, so a request
	 * carries at most the last 300 readings.
	 */
	private static final int MAX_READINGS = 300;

	/**
	 * Shared by the sensor callback and buildRequest; every access locks on the list itself.
	 */
	private final List<String> readings = new ArrayList<String>();

	public MasterManager(ModuleContext moduleContext) {
		super("turing_master", moduleContext, new ModuleRegistry());
	}

	@Override
	public boolean startEngine(StartConfig.Builder builder, MasterCallback callback) {
		// Tears down any previous session first so sensor listeners and the key-10 manager are not
		// registered twice.
		halt();
		super.startEngine(builder, callback);
		startConfigBuilder = builder;
		// A fresh manager per start; handleMessage looks it up by key 10 to forward touch events.
		moduleRegistry.getModules().getModuleMap().put(10, new GestureListenerManager());
		setupGestureListener();
		// If monitoring can't start, the method returns before any sensor is registered; the
		// manager stays in the map until the next halt.
		if (!startGestureMonitor()) {
			return false;
		}
		SensorManager sensorManager = sensorManager();
		for (int type : SENSORS) {
			Sensor sensor = sensorManager.getDefaultSensor(type);
			if (sensor != null) {
				// Passing getHandler() delivers sensor callbacks on that handler's thread.
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME, getHandler());
			}
		}
		return true;
	}

	@Override
	public boolean stop(StopConfig.Builder builder) {
		halt();
		return true;
	}

	@Override
	public boolean stopImmediately() {
		halt();
		return true;
	}

	/**
	 * Shared by both stop paths and startEngine; unregisterListener with only the listener removes
	 * it from all sensors at once.
	 */
	private void halt() {
		stopGestureMonitor();
		sensorManager().unregisterListener(this);
		moduleRegistry.getModules().getModuleMap().remove(10);
		// Readings from the old session must not leak into the next session's first request.
		synchronized (readings) {
			readings.clear();
		}
	}

	private SensorManager sensorManager() {
		return (SensorManager) mModuleContext.getContext().getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public boolean handleCatchException(Throwable throwable, String channel) {
		ExceptionHandler handler = mModuleContext.getExceptionHandler();
		// Delegates to the engine set on the context; with none set the exception counts as
		// unhandled.
		return handler != null && handler.handleCatchException(throwable, channel);
	}

	/**
	 * 2: 触摸事件；3: 一次手势的数据（arg1 1 为单指触摸点列表，11 为多指DataItem），为空时回调码1
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void handleMessage(Message msg) {
		if (msg.what == 2) {
			// This is the copy made with MotionEvent.obtain before posting, so it is recycled
			// below once handlers are done, also when no manager is registered.
			MotionEvent event = (MotionEvent) msg.obj;
			EngineManager manager = moduleRegistry.getModules().getModuleMap().get(10);
			if (manager instanceof GestureListenerManager) {
				((GestureListenerManager) manager).onTouchEvent(event);
			}
			event.recycle();
		} else if (msg.what == 3) {
			List<ResultItem> points;
			// Single-finger lists carry no count, so one pointer is assumed.
			int pointers = 1;
			if (msg.arg1 == 1) {
				points = (List<ResultItem>) msg.obj;
			} else {
				DataItem item = (DataItem) msg.obj;
				points = item.points;
				pointers = item.pointerCount;
			}
			// An empty gesture, such as a cancel, reports code 1 with no request; buffered sensor
			// readings are kept for the next gesture.
			if (points.isEmpty()) {
				onMasterData(1, null);
			} else {
				onMasterData(0, buildRequest(points, pointers));
			}
		}
	}

	/**
	 * Features go in a fixed order: uid, scene, pointers, touch, sensor, device. touch is
	 * "id,x,y,pressure,dt" per point joined by ';', where dt is milliseconds since the first
	 * point; points at times 1000 and 1016 give dt 0 and 16.
	 */
	private TuringRequest buildRequest(List<ResultItem> points, int pointers) {
		StartConfig.Builder builder = getStartConfig();
		TuringRequest request = new TuringRequest();
		TuringUtil.initRequest(mModuleContext, request, builder.getDataUsageType());
		request.features = new ArrayList<RequestFeature>();
		addFeature(request, "uid", builder.getUniqueId());
		addFeature(request, "scene", String.valueOf(builder.getScenes()));
		addFeature(request, "pointers", String.valueOf(pointers));
		StringBuilder touch = new StringBuilder();
		// points must be non-empty; handleMessage checks this before calling.
		long start = points.get(0).time;
		for (ResultItem p : points) {
			if (touch.length() > 0) {
				touch.append(';');
			}
			touch.append(p.pointerId).append(',').append(p.x).append(',').append(p.y)
					.append(',').append(p.pressure).append(',').append(p.time - start);
		}
		addFeature(request, "touch", touch.toString());
		// Reading and clearing under one lock puts each reading into exactly one request.
		synchronized (readings) {
			addFeature(request, "sensor", android.text.TextUtils.join(";", readings));
			readings.clear();
		}
		request.features.add(TuringUtil.getDeviceFeature());
		return request;
	}

	private static void addFeature(TuringRequest request, String key, String value) {
		RequestFeature feature = new RequestFeature();
		feature.key = key;
		feature.value = value;
		request.features.add(feature);
	}

	/**
	 * 保留最近的读数 "类型,值,值,..."
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// E.g. an accelerometer event with values 0.1, 9.8, 0.2 gives "1,0.1,9.8,0.2".
		StringBuilder reading = new StringBuilder().append(event.sensor.getType());
		for (float v : event.values) {
			reading.append(',').append(v);
		}
		synchronized (readings) {
			if (readings.size() >= MAX_READINGS) {
				// Drops the oldest entry so the buffer never exceeds MAX_READINGS.
				readings.remove(0);
			}
			readings.add(reading.toString());
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
