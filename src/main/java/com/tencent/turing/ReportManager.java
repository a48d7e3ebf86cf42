/*
 * Turns a caught Throwable into a stored crash sample, and later reads stored samples back,
 * packing them in batches into encrypted BuglyReport objects. reportCrash builds the trace, thread
 * name and app key into a sample through CrashHelper and saves it under a code derived from the
 * trace. loadCrashReports decodes each stored key, groups the samples and calls buildReport, which
 * encrypts one batch and then empties the shared working lists. A single lazily created instance
 * serves the process.
 */
package com.tencent.turing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ReportManager {

	/**
	 * volatile makes the double-checked creation in getInstance publish a fully built object to
	 * other threads.
	 */
	private static volatile ReportManager instance = null;
	
	private CrashHelper crashHelper;

	/**
	 * 构造函数
	 */
	private ReportManager() {
		this.crashHelper = new CrashHelper();
	}
	
	/**
	 * 单例方法
	 */
	public static ReportManager getInstance() {

		if (instance == null) {
			synchronized (ReportManager.class) {
				if (instance == null) {
					instance = new ReportManager();
				}
			}
		}

		return instance;
	}
	
	/**
	 * 计算一批上报的个数
	 * 
	 * @param batchCount
	 * @return
	 */
	public static int computeBatchSize(int batchCount) {
		// Worked example: 1 batch gives 5, 3 batches give 15, and zero or a negative count gives
		// 0.
		return (batchCount <= 0) ? 0 : 5 * batchCount;
	}

	/**
	 * 上报文件，写入本地
	 * 
	 * @param moudleContext
	 * @param throwable
	 * @param channel
	 * @return
	 */
	public final boolean reportCrash(ModuleContext moudleContext, 
			Throwable throwable, String channel) {
		if (moudleContext == null) {
			return false;
		}

		//1.提取异常栈
		String crashTrace = null;
		String version = null;
		String threadName = null;
		String packagePrefix = "com.tencent";
		crashTrace = CrashHelper.getTrace(throwable, packagePrefix);//异常堆栈
		threadName = Thread.currentThread().getName();//线程名称
		version = TuringUtil.getAppKey(moudleContext.getContext());
		CrashHelper.CrashInfoBuilder crashInfo = CrashHelper.CrashInfoBuilder.create().
				withTrace(crashTrace).
				withThread(threadName).
				withVersion(version);
		
        //2.将上报信息写成二进制
        SampleData sample = crashHelper.buildCrashSample(moudleContext.getContext(), throwable, crashInfo);
        
        //3.将上报信息存入本地
        int requestaCode = CrashHelper.getCrashCode(crashTrace);
        // A code of -1 from getCrashCode means the sample is not saved, yet true is still
        // returned. Only a null context gives false.
        if (-1 != requestaCode) {
        	moudleContext.getStorage().saveSample(requestaCode, sample);
        }
        
		return true;
	}
	
	/**
	 * 读取闪退堆栈
	 * 
	 * @param sdkInfo
	 * @param maxSamples
	 */
	public final List<BuglyReport> loadCrashReports(ModuleContext moudleContext,
			int maxSamples, String sdkInfo) {
		
		//1.判空操作
		if (moudleContext == null) {
			return null;
		}
		// maxSamples is passed straight to getSampleKeys. Returns null when there are no keys.
		List<String> keyList = moudleContext.getStorage().getSampleKeys(maxSamples);
		if (keyList == null || keyList.isEmpty()) {
			return null;
		}
		
		//2.从文件读取
		List<BuglyReport> reportList = null;
		ArrayList<SampleData> sampleList = null;
		ArrayList<String> fileList = null;
	    BuglyReport report = null;
	    SampleData sampleAux = null;
	    // Matches the factor of 5 in computeBatchSize: once five samples gather, they go to
	    // buildReport as one report.
	    int batchSize = 5;
		sampleList = new ArrayList<SampleData>();
		reportList = new ArrayList<BuglyReport>();
		fileList = new ArrayList<String>();
		for (String key : keyList) {
	        // Keys whose decoded bytes are null or empty are skipped and never added to fileList,
	        // so they are not listed for later deletion.
	        byte[] buff = FileDecoder.decode(key);
	        if (buff != null && buff.length > 0) {
	            sampleAux = new SampleData();
	            sampleAux.readFrom(new ByteInput(buff));
	            if (sampleAux != null) {
	                fileList.add(key);
     	            sampleList.add(sampleAux);
	            }
	            
	            //当超过一批次，则拼接
	            if (sampleList.size() >= batchSize) {
	            	report = buildReport(moudleContext, sdkInfo, sampleList, fileList);
	            	if (report != null) {
	            		reportList.add(report);
	            	}
	            }
	        }
		}

		//3.拼装一批次(1)
		report = buildReport(moudleContext, sdkInfo, sampleList, fileList);
    	if (report != null) {
    		reportList.add(report);
    	}
		
		return reportList;
	}
	
	/**
	 * 拼装BuglyReport
	 * 
	 * @param moduleContext
	 * @param sdkInfo
	 * @param sampleList
	 * @param fileList
	 * @return
	 */
	private BuglyReport buildReport(ModuleContext moduleContext, String sdkInfo,
			ArrayList<SampleData> sampleList, ArrayList<String> fileList) {
		
		if (sampleList == null || sampleList.isEmpty()) {
			return null;
		}
		
		//1.将一批crash堆栈数据转成二进制
		byte[] data = null;
		Context context = moduleContext.getContext();
		// Without a context nothing is encrypted and data stays null, so no report is built, but
		// the lists are still cleared below.
		if (context != null && sampleList != null && !sampleList.isEmpty()) {
			byte[] pbData = CrashHelper.encodeSamples(sampleList);
			CrashHelper.CryptoBuilder cryptoKey = null;
			String cryptoPack = "com.tencent.turingsmi";
			String cryptoVer = "1.0.0";
			// The key string joins a fixed prefix with the app version and app id, so it changes
			// with either.
			String cryptoKeyData = "V_301076_FFA815DC68EDD1EE_3_" 
					+ TuringUtil.getAppVersion(context) + "_" + TuringUtil.getAppId(context);
			String cryptoType = "3";
			cryptoKey = CrashHelper.CryptoBuilder.create().
					withPackage(cryptoPack).
					withKey(cryptoKeyData).withVersion(cryptoVer).
					withType(cryptoType);
			data = CrashHelper.encrypt(cryptoKey, pbData);
		}
		
		//2.拼装成BuglyReport
		BuglyReport report  = null;
		if (data != null) {
		    report = new BuglyReport();
		    report.data = data;
		    // keys is a copy because fileList is cleared right after.
		    report.keys = new ArrayList<String>(fileList);
		}
		
		//3.清理列表
		fileList.clear();
		sampleList.clear();
		
		return report;
	}
}
