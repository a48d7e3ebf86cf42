/*
 * Base engine that builds the module context, checks sensors, and sets up statistics and the
 * master manager in init. It then routes incoming data and crash reporting. handleDataCallBack is
 * the central path: it puts the statistics files and one batch of stored crashes into the request,
 * and stores the request when the usage type is a training one. It deletes the included files only
 * after that store succeeds. Crashes caught in the module come back through handleCatchException
 * and are saved by ReportManager. Subclasses supply uploadLocalSample, which uploadSamplesByScenes
 * calls once per stored sample.
 */
package com.tencent.turing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.turingsmi.sdk.DataUsageType;
import com.tencent.turingsmi.sdk.GestureType;
import com.tencent.turingsmi.sdk.StartConfig;
import com.tencent.turingsmi.sdk.TuringSMIException;
import com.tencent.turingsmi.sdk.TuringSMIJob;
import com.tencent.turingsmi.sdk.UploadResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 引擎
 * 
 */
public abstract class TuringEngine implements EngineManager {
	
	private static final String TAG = "";
		
	private static final String DF_KEY_GESTURE = "df_key_gesture";

    private ModuleContext mModuleContext;

    private EngineManager masterManager;
    
	/**
	 * 构造函数
	 */
	public TuringEngine(Context context, TuringSMIJob job) {
        super();	
        
		mModuleContext = new ModuleContext(context, job);
		mModuleContext.setEngine(this);
	}
	
	/**
	 * 初始化
	 */
	protected void init() {		
		//1.检测传感器
		checkSensors();
		
		//2.初始化主管理器
		masterManager = new MasterManager(mModuleContext);
		
		//3.初始化异步处理器
		this.buildTuringAsyncWorker();
		
		//4.更新统计文件
		this.getModuleContext().getStatisticsManager().addCount(
				0,
				1);
	
		//5.注册模块上下文
		ContextRegistry.getInstance().register(mModuleContext);

	}
	
	/**
	 * 获取模块上下文
	 * @return
	 */
	public ModuleContext getModuleContext() {
		return this.mModuleContext;
	}
	
	/**
	 * 获取主管理器
	 * @return
	 */
	protected EngineManager getMasterManager() {
		return masterManager;
	}
	
	/**
	 * 对context进行判空操作
	 * @throws TuringSMIException
	 */
	private void verify() throws TuringSMIException {
		// A null context is reported as TuringSMIException with code 104 before any setup runs.
		if (this.getModuleContext().getContext() == null) {
			throw new TuringSMIException(104, "the context is error");
		}
	}
	
	public boolean initTuringSMI() throws TuringSMIException {
        verify();
        boolean inited = false;
		// A failure inside init is passed to the exception handler and yields false instead of
		// throwing. Only the context check above throws.
		try {
			//1.初始化
			this.init();
			inited = true;
			Log.d("TuringSMI", "TuringSMI " + this.getSDKInfo() + "-"
					+ this.getModuleContext().getSensorInfo().allSensorsAvailable
					+ "-false_true_true_true_true");
		}
		catch (Throwable t) {
			if (this.getModuleContext() != null 
					&& this.getModuleContext().getExceptionHandler() != null) {
				this.getModuleContext().getExceptionHandler().handleCatchException(
						t, "init");
			}
		}
		return inited;
	}
	
	public String getSDKInfo() {
        return "V_3_FFA815DC68EDD1EE_2020-07-16-05-11_301076_3";
    }
	
	/**
	 * 记录闪退堆栈
	 * 
	 * @return
	 */
	@Override
	public boolean handleCatchException(Throwable throwable, String channel) {
		// A failure while recording the crash is printed and gives false, so this handler never
		// throws back to its caller.
		try {
			ReportManager reportManager = ReportManager.getInstance();
			return reportManager.reportCrash(this.getModuleContext(), throwable, channel);
		}
		catch (Throwable t) {
			t.printStackTrace();
		} 
		
		return false;
	}
	
	/**
	 * 检测传感器
	 */
	private boolean checkSensors() {			
		Context context = this.getModuleContext().getContext();
		SensorInfo sensorInfo = this.getModuleContext().getSensorInfo();
		if (sensorInfo != null) {
	        // Worked example: accelerometer present, gyroscope missing, gravity present gives mask
	        // 1 | 1<<0 | 0<<1 | 1<<2 = 5, with allSensorsAvailable false.
	        final int[] sensors = new int[] {Sensor.TYPE_ACCELEROMETER,
	        		Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY };
	        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	        boolean allSensorsWork = true;
	        int mask = 1;
			for (int i = 0; i < sensors.length; i++) {
				final Sensor sensor = sensorManager.getDefaultSensor(sensors[i]);
				mask = mask | ((sensor == null ? 0 : 1) << i);
				if (sensor == null) {
					allSensorsWork = false;
				}
			}
			sensorInfo.allSensorsAvailable = allSensorsWork;
			sensorInfo.sensorMask = mask;
		}
		return this.getModuleContext().getSensorInfo().allSensorsAvailable;
	}
			
	/**
	 * 启动主引擎
	 * 
	 * @param builder
	 * @param callback
	 */
	protected boolean startMasterEngine(StartConfig.Builder builder, 
			MasterDataCallback callback) {
		boolean res = false;
	    try {           
            res = this.getMasterManager().startEngine(builder, callback);
        }
        catch (Throwable t) {
            if (this.getModuleContext() != null 
                    && this.getModuleContext().getExceptionHandler() != null) {
                this.getModuleContext().getExceptionHandler().handleCatchException(t, "start_ct");
            }
        }
        
	    // The start is counted under key 3 even when startEngine returned false or threw.
	    this.getModuleContext().getStatisticsManager().addCount(
				3,
				1);
	    
		return res;
	}
	
	/**
	 * 数据回调
	 * 
	 * @param result, 数据结果
	 * @param config, 请求配置参数
	 */
	public void handleDataCallBack(TuringRequest result, 
			StartConfig.Builder config) {
		//1.填充统计数据
		Map<File, String> statisticMap = this.getStatistics();
		boolean sFilled = this.buildStatisticsField(result, statisticMap);
		
		//1.填充闪退堆栈
		List<BuglyReport> reportList = this.getReportCrash(
				1, this.getSDKInfo());
		BuglyReport report = null;
		if (reportList != null && !reportList.isEmpty()) {
			report = reportList.get(0);
		}
		boolean cFilled = this.buildCrashField(result, report);
				
		//2.是训练,则存本地
		boolean stored = this.storageTrainSample(
				config.getDataUsageType(), 
				config.getGestureType(), 
				config.getUniqueId(),
				config.getScenes(), 
				result);	
		
		//3.清除统计和闪退堆栈
		if (stored && sFilled) {
			this.deleteStatistics(statisticMap);
		}
		if (stored && cFilled) {
			this.deleteBuglyCrash(report);
		}
	}
	
	/**
	 * 存储训练样本
	 * 
	 * @param result
	 */
	protected boolean storageTrainSample(DataUsageType usageType, GestureType gesType, 
			String alias, int groupId, TuringRequest result) {
		
		// Only the two training usage types store. The gesture type is appended as a feature
		// first, so getAndDeleteGestureFeature can recover it when the sample is read back.
		if (usageType == DataUsageType.DATA_USAGE_TYPE_TRAIN || 
				usageType == DataUsageType.DATA_USAGE_TYPE_IDENTIFY_TRAIN) {
			
			//1.存本地
			StorageManager storage = this.getModuleContext().getStorage();
			result = this.buildGestureFeature(gesType, result);
			return storage.saveTrainSample(groupId, result);			
		}
		
		return false;
	}
	
	/**
	 * 将后台返回的结果包装成UploadResult
	 * 
	 * @param success
	 * @param code
	 * @param response
	 * @return
	 */
	public UploadResult buildUploadResult(boolean success, int code, 
			Response response, DataUsageType usageType) {
		UploadResult.IdentifyResult identifyResult = null;
		
		//1.判断接口调用是否成功
		if (success
				&& (response instanceof IdentifyResponse)) {
			
			//1.1从response中读取code，identifyId和confidence
			IdentifyResponse identifyResponse = (IdentifyResponse)response;
			code = identifyResponse.code;
			// For plain training the result carries only the response code, while other types also
			// get id, confidence and extra. When the call failed or the response is another type,
			// the code passed in is kept.
			if (usageType != DataUsageType.DATA_USAGE_TYPE_TRAIN) {//只在非train接口时，返回IdentifyResult
				identifyResult = new UploadResult.IdentifyResult(identifyResponse.identifyId,
						identifyResponse.confidence, identifyResponse.extra);
			}
		}

		return new UploadResult(code, identifyResult);
	}
	
	/**
	 * 上传本地存储的样本数据
	 * 
	 * @param callbackObj
	 * @param groupId
	 * @return
	 */
	public boolean uploadSamplesByScenes(Object callbackObj, int groupId) {		
		//1.上传本地存储的样本
		StorageManager storage = this.getModuleContext().getStorage();
		Map<TuringRequest, String> sampleMap = storage.getSampleMap(groupId);		
		if (sampleMap != null && !sampleMap.isEmpty()) {
			Iterator iterator = sampleMap.entrySet().iterator();
			TuringRequest procRequest = null;//读取样本数据
			String sampleFile = null;//样本文件列表
			while (iterator.hasNext()){
			    Map.Entry entry = (Map.Entry)iterator.next();
				procRequest = (TuringRequest) entry.getKey();
				sampleFile = (String) entry.getValue();
				this.uploadLocalSample(callbackObj, procRequest, sampleFile);
			}
		}
		
		// True when at least one stored sample was handed to uploadLocalSample. It says nothing
		// about whether those uploads worked.
		return (sampleMap != null && !sampleMap.isEmpty());
	}
	
	/**
	 * 获取全部闪退堆栈
	 * 
	 * @param batchCount
	 * @param sdkInfo
	 */
	public List<BuglyReport> getReportCrash(int batchCount, String sdkInfo) {
		ReportManager reportManager = ReportManager.getInstance();
		ModuleContext moduleContext = this.getModuleContext();
		// Example: batchCount 1 gives at most 5 samples.
		int batchSize = ReportManager.computeBatchSize(batchCount);
		return reportManager.loadCrashReports(moduleContext, batchSize, sdkInfo);
	}
	
	/**
	 * 删除crash堆栈
	 * 
	 * @param report
	 */
	public void deleteBuglyCrash(BuglyReport report) {
		if (report == null || 
				report.keys == null || 
				report.keys.isEmpty()) {
			return;
		}
		// Empty names are skipped. Each remaining name is a storage key under which a sample was
		// loaded into this report.
		for (String fileName : report.keys) {
			if (!TextUtils.isEmpty(fileName)) {
				TuringUtil.deleteFile(fileName);//删除闪退堆栈
			}
		}
	}
	
	/**
	 * 将手势类型写入feature
	 * 
	 * @param gestureType
	 * @param turingRequest
	 */
	private TuringRequest buildGestureFeature(GestureType gestureType, 
			TuringRequest turingRequest) {
		
		//1.判空操作
		if (turingRequest == null) {
			return turingRequest;
		}
		if (turingRequest.features == null) {
			turingRequest.features = new ArrayList<RequestFeature>();
		}
		
		//2.加入手势信息
		RequestFeature feature = new RequestFeature();
		// getAndDeleteGestureFeature searches for this same key and strips it from the request.
		feature.key = DF_KEY_GESTURE;
		feature.value = gestureType.toString();
		turingRequest.features.add(feature);
		
		return turingRequest;
	}
	
	/**
	 * 取出请求中的手势信息
	 * 
	 * @param turingRequest
	 */
	protected GestureType getAndDeleteGestureFeature(TuringRequest turingRequest) {
		//1.判空操作
		if (turingRequest == null 
				|| turingRequest.features == null 
				|| turingRequest.features.isEmpty()) {
			return null;
		}
		
		//2.读取手势特征
		RequestFeature gesFeature = null;
		// Scans from the end, so the most recently appended gesture feature is taken. Any value
		// other than the MULTI name maps to SINGLE.
		for (int i = turingRequest.features.size() - 1; i >= 0; i--) {
			RequestFeature feature = turingRequest.features.get(i);
			if (feature.key != null && TextUtils.equals(feature.key, DF_KEY_GESTURE)) {
				gesFeature = feature;
				break;
			}
		}
		if (gesFeature == null) {
			return null;
		}
		turingRequest.features.remove(gesFeature);
		if (TextUtils.equals(gesFeature.value, GestureType.GESTURETYPE_MULTI.toString())) {
			return GestureType.GESTURETYPE_MULTI;
		}
		
		return GestureType.GESTURETYPE_SINGLE;
	}
	
	/**
	 * 获取全部统计文件
	 * 
	 * @return
	 */
	public Map<File, String> getStatistics() {
		StatisticsManager statisticsManager = this.mModuleContext.getStatisticsManager();
		// Taking the statistics also drops the in-memory counter holder, so counting afterwards
		// starts in a new holder.
		return statisticsManager.takeStatistics();
	}
	
	/**
	 * 将统计数据填入feature中
	 * 
	 * @param turingRequest
	 * @return
	 */
	public boolean buildStatisticsField(TuringRequest turingRequest, Map<File, String> statisticsMap) {
		
		//1.判空操作
		if (turingRequest == null || 
				statisticsMap == null || statisticsMap.isEmpty()) {
			return false;
		}
		
		// 拼接统计内容，无法合并的文件内容以"|"分隔
		String tmpString;
		if (statisticsMap != null && !statisticsMap.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			Iterator<Map.Entry<File, String>> iterator = statisticsMap.entrySet().iterator();
			StatisticsStorage storage = new StatisticsStorage();
			while (iterator.hasNext()) {
				Map.Entry<File, String> entry = iterator.next();
				// Files that StatisticsStorage can merge are combined into one storage, and the
				// rest are kept as raw text. Example: A mergeable, B not, C mergeable gives "B|"
				// followed by the merged content of A and C.
				if (!storage.mergeFrom(entry.getKey(), entry.getValue())) {
					if (builder.length() > 0) {
						builder.append("|");
					}
					builder.append(entry.getValue());
				}
			}
			String mergedContent = storage.getStatisticsContent();
			if (!TextUtils.isEmpty(mergedContent)) {
				if (builder.length() > 0) {
					builder.append("|");
				}
				builder.append(mergedContent);
			}
			tmpString = builder.toString();
		}
		else {
			tmpString = "";
		}
		//2.判空操作
		if (TextUtils.isEmpty(tmpString)) {
			return false;
		}
		
		//3.设置统计信息
		turingRequest.statistics = tmpString;
		
		return true;
	}
	
	/**
	 * 删除统计数据
	 * 
	 * @param statisticsMap
	 */
	public void deleteStatistics(Map<File, String> statisticsMap) {
		StatisticsManager statisticsManager = mModuleContext.getStatisticsManager();
		statisticsManager.removeStatistics(statisticsMap);
	}
	
	/**
	 * 将闪退堆栈填入feature中
	 * 
	 * 
	 * @param turingRequest
	 * @return
	 */
	public boolean buildCrashField(TuringRequest turingRequest, BuglyReport buglyReport) {
		
		//1.判空操作
		if (turingRequest == null || buglyReport == null
				|| buglyReport.data == null) {
			return false;
		}		
		
		// Only the encrypted bytes go into the request. The report's keys stay with the caller for
		// deleteBuglyCrash.
		turingRequest.crashData = buglyReport.data;
				
		return true;
	}
	
	/**
	 * 包装闪退上传的数据
	 * 
	 * @param buglyReport
	 * @return
	 */
	protected TuringRequest buildCrashReq(BuglyReport buglyReport, Map<File, String> statisticMap) {
		
        //1.判空操作
        if (buglyReport == null) {
            return null;
        }
        
        //2.创建request
        TuringRequest request = new TuringRequest();
        // Crash uploads are built as training requests, with a "usage" feature marking them as
        // crash data.
        TuringUtil.initRequest(this.getModuleContext(), request, 
        		DataUsageType.DATA_USAGE_TYPE_TRAIN);        
 
        //3.writer闪退堆栈
        ArrayList<RequestFeature> arrayList = new ArrayList<RequestFeature>();
        RequestFeature feature = new RequestFeature();
        feature.key = "usage";
        feature.value = "crashVal";
        arrayList.add(feature);
        request.features = arrayList;
		RequestFeature deviceFeature = TuringUtil.getDeviceFeature();
		if (deviceFeature != null) {
			arrayList.add(deviceFeature);
		}
        this.buildCrashField(request, buglyReport);//填入闪退堆栈
        // Statistics are added only for a non-empty map. Otherwise the statistics field stays
        // unset and the request is still returned with its crash data.
        this.buildStatisticsField(request, statisticMap);//将统计数据填入
        
        return request;
	}
	
	/**
	 * 创建异步处理器
	 * 
	 * @return
	 */
	protected TuringAsyncWorker buildTuringAsyncWorker() {
		return new TuringAsyncWorker(this.getModuleContext(), 
				"turing_smi", 
				5);
	}

	/**
	 * 上传存在的本地的样本数据
	 */
	protected abstract void uploadLocalSample(Object callbackObj, TuringRequest procRequest, String sampleName);
}
