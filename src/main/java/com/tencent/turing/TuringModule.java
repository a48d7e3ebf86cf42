/*
 * Base for engine modules that each run on their own worker thread. Data from listeners arrives
 * through sendData and sendDataList and is queued as message 3 for the subclass's handleMessage.
 * Errors on that thread go to the module context's exception handler under "turing_engine".
 * startEngine only records the caller's callback when it is a MasterDataCallback, so onMasterData
 * can pass data back later. The capability and start/stop methods all answer false until
 * overridden. The gesture helpers look up the gesture listener manager under id 10 in the module
 * registry and attach a monitor or a handler according to the start configuration.
 */
package com.tencent.turing;

import com.tencent.turingsmi.sdk.GestureType;
import com.tencent.turingsmi.sdk.StartConfig;
import com.tencent.turingsmi.sdk.StopConfig;

import java.util.List;

/**
 * 模块
 * 
 *
 */
public abstract class TuringModule extends HandlerWorker implements 
	EngineListener, DataListener, EngineManager {	
	
	/**
	 * 参数封装
	 * 
	 *
	 */
	public final class Arguments {
	    public Object[] args;
	    public Arguments(Object ... args) {
	    	this.args = args;
	    }
	}

	protected ModuleContext mModuleContext;
	
	protected ModuleRegistry moduleRegistry;
	
	protected StartConfig.Builder startConfigBuilder;
	
	/**
	 * Set by startEngine. While it is null, onMasterData drops the data.
	 */
	private MasterDataCallback masterCallback;
	
	
	public TuringModule(String workerName, ModuleContext mModuleContext, 
			ModuleRegistry moduleRegistry) {
		super(workerName);
		this.mModuleContext = mModuleContext;
		this.moduleRegistry = moduleRegistry;
	}
	
	public boolean canStart() {
		return false;
	}
	
    public void destroy() {
    	
    }
	
	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public boolean isPaused() {
		return false;
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public boolean isNotifyEnabled() {
		return false;
	}

	public boolean startEngine(StartConfig.Builder builder, MasterCallback callback) {
	    if (callback instanceof MasterDataCallback) {
	        masterCallback = (MasterDataCallback)callback;
	    }
		return false;
	}
	
	public boolean stopEngine(StopConfig.Builder builder, long endRecordThreshold) {
		return false;
	}

	@Override
	public final void handleError(Throwable throwable) {		
		if (this.mModuleContext != null) {
			ExceptionHandler handler = mModuleContext.getExceptionHandler();
			if (handler != null) {
				handler.handleCatchException(throwable, 
						"turing_engine");
			}			 
		}
	}
	
	@Override
	public final StartConfig.Builder getStartConfig() {
		return this.startConfigBuilder;
	}

	/**
	 * 发送特征列表
	 * 
	 * @param listData
	 */
	@Override
	public final void sendDataList(List<ResultItem> listData) {
		// Both senders use what 3 and differ only in arg1, 1 for a list and 11 for a single item,
		// so the handler can tell which payload type obj holds.
		sendMessageWithArg(3, 1,
				listData);
	}
	
	/**
	 * 发送单个特征项
	 * 
	 * @param result
	 */
	@Override
	public final void sendData(DataItem result) {
		sendMessageWithArg(3, 
				11, result);
	}
	
	@Override
	public final void onMasterData(int type, TuringRequest result) {
        if (masterCallback != null) {
        	masterCallback.onMasterDataCallBack(type, result);
        }
	}	
	
	/**
	 * 启动gesture监听
	 * 
	 * @return
	 */
	protected final boolean startGestureMonitor() {	
		//1.判断必要的启动参数
		if (startConfigBuilder == null || startConfigBuilder.getMonitorActivity() == null) {
			// Both a start configuration and a monitor activity are required. Without either, no
			// monitoring starts and false is returned.
			return false;
		}
		
		//2.启动gesture识别的监听
		EngineManager gestureManager = moduleRegistry.getModules().getModuleMap().get(
				10);
		// The instanceof check also covers a missing map entry, since null fails it.
		if (!(gestureManager instanceof GestureListenerManager)) {
			return false;
		}
		GestureListenerManager manager = (GestureListenerManager)gestureManager;
		return MonitorManager.getInstance().startMonitor(startConfigBuilder.getMonitorActivity(), 
				manager, new MonitorCallback(this));		
	}
	
	/**
	 * 停止gesture监听
	 */
	protected final void stopGestureMonitor() {
		//1.判断必要的启动参数
		if (startConfigBuilder != null && startConfigBuilder.getMonitorActivity() != null) {
			MonitorManager.getInstance().stopMonitor(startConfigBuilder.getMonitorActivity());
			// Clearing the activity and view makes a second stop call do nothing.
			startConfigBuilder.setMonitorActivity(null);
			startConfigBuilder.setMonitorView(null);
		}
	}
	
	protected final void setupGestureListener() {
		EngineManager gestureManager = moduleRegistry.getModules().getModuleMap().get(
				10);
		if (!(gestureManager instanceof GestureListenerManager)) {
			return;
		}
		
		GestureHandler handler = null;
		GestureListenerManager manager = (GestureListenerManager)gestureManager;
		// startConfigBuilder must be set before this call. Only the single and multi gesture types
		// get a handler, and any other type adds nothing.
		if (startConfigBuilder.getGestureType() == GestureType.GESTURETYPE_SINGLE) {
			handler = new SingleGestureHandler(mModuleContext, this);			
		}
		else if (startConfigBuilder.getGestureType() == GestureType.GESTURETYPE_MULTI) {
			handler = new MultiGestureHandler(mModuleContext, this);
		}
		
		if (handler != null) {
			manager.addGestureHandler(handler);
		}		
	}
}
