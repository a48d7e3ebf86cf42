/*
 * Runs gesture sampling sessions on top of the TuringEngine base and sends the results through a
 * TuringClient. start first checks a daily quota kept in the KeyValueStore, then gives the master
 * engine a MasterDataCallback. Each callback counts samples for the session and for the day, and
 * stops the engine once either limit is reached. It then handles the data locally, uploads it at
 * once, or sends a pending crash report, depending on whether data arrived and what the caller's
 * IDataCallBack returns. Uploads run on the module task executor, and a failed immediate upload
 * can be cached for a later uploadLocal.
 */
package com.tencent.turingsmi.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.turing.BuglyReport;
import com.tencent.turing.IdentifyResponse;
import com.tencent.turing.KeyValueStore;
import com.tencent.turing.MasterDataCallback;
import com.tencent.turing.Response;
import com.tencent.turing.SafeRunnable;
import com.tencent.turing.TuringClient;
import com.tencent.turing.TuringEngine;
import com.tencent.turing.TuringRequest;
import com.tencent.turing.TuringUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class TuringSMIImpl extends TuringEngine implements ITuringSMI {

    private static final String TAG = "";

    /**
     * Created in init; every ISharkLoader below forwards through it and drops the request while it
     * is still null.
     */
    TuringClient mClient;

    /**
     * 当次已采集的样本数量
     */
    int mCurtSamplesCountPerTime;

    public TuringSMIImpl(Context context, TuringSMIJob job) {
        super(context, job);
    }

    /**
     * The base init runs first and the client is built after it; bizId is 0 when the config marks
     * the test server and 1 otherwise.
     */
    @Override
    protected void init() {
        super.init();
        mClient = new TuringClient();
        int bizId = getModuleContext().getJob().getTSConfig().isTestServer() ? 0 : 1;
        Log.i("TuringSMI", "[method: init ] server : " + bizId);
        mClient.setup(getModuleContext().getContext(), bizId);
    }

    /**
     * Returning true when the daily quota is already reached means true does not prove that
     * sampling began.
     */
    @Override
    public boolean start(final StartConfig.Builder builder, final IDataCallBack callBack) {
        if (isOverMaxSamplesCountDaily()) { // 已达到每日上限
            return true;
        }

        MasterDataCallback masterCallBack = new MasterDataCallback() {
            @Override
            public void onMasterDataCallBack(int code, TuringRequest csTuringReq) {
                // 控制每次试用采集的次数限制
                mCurtSamplesCountPerTime++;
                // Per-session count, for example with a limit of 3 the third callback sets
                // metPerTimeMax and stops the engine, yet that callback's data is still processed
                // below.
                int curtTime = mCurtSamplesCountPerTime;
                int maxTime = getModuleContext().getJob().getTSConfig().getMaxSamplesLimitPerTime();
                boolean metPerTimeMax = false;
                if (curtTime >= maxTime) {
                    metPerTimeMax = true;
                    stopNow();
                }
                // Without a caller callback, only code 0 data is handled locally; the daily count
                // is not raised and nothing is uploaded on this path.
                if (callBack == null) {
                    if (code == 0) {
                        handleDataCallBack(csTuringReq, builder);
                    }
                    return;
                }

                // hasData needs code 0 and a non-null request; the caller's return value then
                // decides whether to upload now.
                boolean hasData = code == 0 && csTuringReq != null;
                Log.i("TuringSMI", "[method: start-->masterDataCallBack ] " + hasData + ", retCode : " + code);
                boolean isUpNow = callBack.onDataCallBack(hasData);
                if (hasData) {
                    // The daily count is read, raised by one and written back, for example stored
                    // 9 with a daily limit of 10 writes 10 and stops the engine, unless the
                    // per-session limit already stopped it.
                    int curSamplesCount = getSampleCountDaily() + 1;
                    countSamplesDaily(curSamplesCount);

                    // 当前采集成功，判断是每日上限
                    if (!metPerTimeMax && curSamplesCount >= getModuleContext().getJob().getTSConfig().getMaxSamplesLimitDaily()) {
                        stopNow();
                    }
                }
                // With no data but an upload requested, only a pending crash report is sent, using
                // mClient.send, and its upload result is ignored.
                if (!hasData) {
                    if (isUpNow) {
                        uploadLocalBgly(builder.getGestureType(), new ISharkLoader() {
                            @Override
                            public void request(final int serviceId,
                                                final int cmdId,
                                                Response request,
                                                Response response,
                                                ISharksCallBack callBack) {
                                if (mClient != null) {
                                    mClient.send(serviceId, cmdId, request, response, callBack);
                                }
                            }


                            @Override
                            public void onUploadResult(UploadResult result) {

                            }
                        });
                    }
                } else {
                    // Data present but the caller declines the upload, so it is handled locally as
                    // on the no-callback path.
                    if (!isUpNow) {
                        if (code == 0) {
                            handleDataCallBack(csTuringReq, builder);
                        }
                    } else {
                        // Copies the session identity from the start builder and sets isCache so
                        // that a failed upload is stored by handleUploadImmediately instead of
                        // being lost.
                        UploadConfig.Builder upBuilder = UploadConfig.build()
                                .setUniqueId(builder.getUniqueId())
                                .setScenes(builder.getScenes())
                                .setDataUsageType(builder.getDataUsageType())
                                .setGestureType(builder.getGestureType())
                                .setDataReq(csTuringReq)
                                .setIsCache(true);

                        // This loader uses mClient.request rather than send and passes the upload
                        // result on to the caller's IDataCallBack.
                        upload(upBuilder, new ISharkLoader() {
                            @Override
                            public void request(int serviceId, int cmdId, Response request, Response response, ISharksCallBack callBack) {
                                if (mClient != null) {
                                    mClient.request(serviceId, cmdId, request, response, callBack);
                                }
                            }


                            @Override
                            public void onUploadResult(UploadResult result) {
                                callBack.onUploadResult(result);
                            }
                        });
                    }
                }
            }
        };
        // Reset before the engine starts so each start call counts its own session from zero.
        mCurtSamplesCountPerTime = 0;
        return startMasterEngine(builder, masterCallBack);
    }

    /**
     * Any Throwable from the master manager is passed to the exception handler under "stop", and
     * false is returned.
     */
    @Override
    public boolean stop(StopConfig.Builder builder) {
        boolean b = false;
        try {
            b = getMasterManager().stop(builder);
        }  catch (Throwable t) {
            if (getModuleContext() != null
                    && getModuleContext().getExceptionHandler() != null) {
                getModuleContext().getExceptionHandler().handleCatchException(t, "stop");
            }
        }
        return b;
    }

    /**
     * Fire-and-forget upload through mClient.send; the result callback is empty and true is
     * returned whatever happens.
     */
    @Override
    public boolean upload(final UploadConfig.Builder builder) {
        upload(builder, new ISharkLoader() {
            @Override
            public void request(int serviceId, int cmdId, Response request, Response response, ISharksCallBack callBack) {
                if (mClient != null) {
                    mClient.send(serviceId, cmdId, request, response, callBack);
                }
            }


            @Override
            public void onUploadResult(UploadResult result) {

            }
        });
        return true;
    }

    @Override
    public void clearCache() {
        // Cache clearing runs on the task executor, so it may finish after this method returns;
        // failures are reported as "clear_cache".
        getModuleContext().getTaskExecutor().execute(new SafeRunnable() {
            @Override
            public void doRun() {
                getModuleContext().getStorageManager().clearAllCache();
            }

            @Override
            public void handleCatchException(Throwable t) {
                if (getModuleContext() != null && getModuleContext().getExceptionHandler() != null) {
                    getModuleContext().getExceptionHandler().handleCatchException(t, "clear_cache");
                }
            }
        });
    }

    /**
     * 立即停止engine
     */
    final boolean stopNow() {
        // Same error handling as stop, but asks the master manager to stop at once; the master
        // callback calls it when a limit is hit.
        boolean b = false;
        try {
            b = getMasterManager().stopImmediately();
        }  catch (Throwable t) {
            if (getModuleContext() != null
                    && getModuleContext().getExceptionHandler() != null) {
                getModuleContext().getExceptionHandler().handleCatchException(t, "stop_Immediately");
            }
        }
        return b;
    }

    final boolean upload(final UploadConfig.Builder builder, final ISharkLoader sharkLoader) {
        // 立即上传优先；
        if (builder.getDataReq() != null) {
            return uploadImmediately(builder, sharkLoader);
        }
        return uploadLocal(builder, sharkLoader);
    }

    /**
     * 立即上传
     */
    private boolean uploadImmediately(final UploadConfig.Builder builder, final ISharkLoader sharkLoader) {
        // All work runs on the task executor; this method returns true before the request is sent.
        getModuleContext().getTaskExecutor().execute(new SafeRunnable() {
            @Override
            public void doRun() {
                // 上传前，先把埋点数据获取到，与本次上传一起上报
                final Map<File, String> statistics = getStatistics();
                buildStatisticsField((TuringRequest) builder.getDataReq(), statistics);
                final BuglyReport buglyReport;
                List<BuglyReport> crashReports = getReportCrash(1, getSDKInfo());
                if (crashReports == null || crashReports.isEmpty()) {
                    buglyReport = null;
                } else {
                    buglyReport = crashReports.get(0);
                }
                buildCrashField((TuringRequest) builder.getDataReq(), buglyReport);
                ISharksCallBack callBack = new ISharksCallBack() {
                    @Override
                    public void onFinish(int errCode, final int cmdId, int sharkRetCode, int serviceRetCode, Response response) {
                        // Success needs errCode 0, a response, sharkRetCode 0 and a reply cmdId
                        // equal to the gesture's expected SC id; serviceRetCode is not checked.
                        boolean b = errCode == 0 && response != null && sharkRetCode == 0
                                && cmdId == TuringUtil.getScCmdId(builder.getGestureType());
                        UploadResult result = buildUploadResult(b, sharkRetCode, response, builder.getDataUsageType());
                        sharkLoader.onUploadResult(result);
                        // The loader hears the result first, then the cache and deletion step
                        // runs.
                        handleUploadImmediately(b, builder, statistics, buglyReport);
                    }
                };
                // Both command ids are derived from the gesture type.
                sharkLoader.request(TuringUtil.getCmdId(builder.getGestureType()), TuringUtil.getScCmdId(builder.getGestureType()),
                        builder.getDataReq(), new IdentifyResponse(), callBack);
            }

            @Override
            public void handleCatchException(Throwable t) {
                if (getModuleContext() != null && getModuleContext().getExceptionHandler() != null) {
                    getModuleContext().getExceptionHandler().handleCatchException(t, "upload_now");
                }
            }
        });
        return true;
    }

    /**
     * 只上传本地缓存数据
     */
    private boolean uploadLocal(final UploadConfig.Builder builder, final ISharkLoader sharkLoader) {
        getModuleContext().getTaskExecutor().execute(new SafeRunnable() {
            @Override
            public void doRun() {
                // Cached samples for the scenes go first; a crash report is sent only when
                // uploadSamplesByScenes returns false.
                boolean isFeatureSample = uploadSamplesByScenes(sharkLoader, builder.getScenes());
                if (!isFeatureSample) {
                    uploadLocalBgly(builder.getGestureType(), sharkLoader);
                }
            }


            @Override
            public void handleCatchException(Throwable t) {
                if (getModuleContext() != null && getModuleContext().getExceptionHandler() != null) {
                    getModuleContext().getExceptionHandler().handleCatchException(t, "upload_local");
                }
            }
        });
        return true;
    }

    @Override
    protected void uploadLocalSample(Object obj, TuringRequest sampleReq, final String filePath) {
        // obj must be the ISharkLoader handed down by uploadLocal; anything else, or a null
        // sampleReq, is ignored.
        if (!(obj instanceof ISharkLoader)) {
            return;
        }
        final ISharkLoader sharkLoader = (ISharkLoader) obj;
        if (sampleReq != null) {
            // The gesture type is taken out of the request before sending and picks the command
            // ids.
            final GestureType gestureType = getAndDeleteGestureFeature(sampleReq);
            ISharksCallBack callBack = new ISharksCallBack() {
                @Override
                public void onFinish(int errCode, final int cmdId, int sharkRetCode, int serviceRetCode, Response response) {
                    boolean b = errCode == 0 && response != null && sharkRetCode == 0
                            && cmdId == TuringUtil.getScCmdId(gestureType);
                    // The cached file is deleted only on a matching successful reply, so failed
                    // samples stay on disk for a later attempt.
                    if (b) {
                        TuringUtil.deleteFile(filePath);
                    }
                }
            };

            sharkLoader.request(TuringUtil.getCmdId(gestureType), TuringUtil.getScCmdId(gestureType),
                    sampleReq, new IdentifyResponse(), callBack);
        }
    }

    /**
     * 上报Bugly
     * @param gestureType
     * @param sharkLoader
     */
    protected void uploadLocalBgly(final GestureType gestureType, final ISharkLoader sharkLoader) {
        // Sends nothing without a loader or without at least one crash report.
        if (sharkLoader == null) return;

        List<BuglyReport> crashReports = getReportCrash(1, getSDKInfo());
        if (crashReports == null || crashReports.size() <= 0) {
            return;
        }

        final Map<File, String> statistics = getStatistics();
        final BuglyReport buglyReport;
        if (crashReports == null || crashReports.isEmpty()) {
            buglyReport = null;
        } else {
            buglyReport = crashReports.get(0);
        }
        // 构造Bugly请求
        final TuringRequest request = buildCrashReq(buglyReport, statistics);
        // Nothing is sent when no request can be built from the report and statistics.
        if (request == null) return;

        ISharksCallBack callBack = new ISharksCallBack() {
            @Override
            public void onFinish(int errCode, final int cmdId, int sharkRetCode, int serviceRetCode, Response response) {
                // This success test checks only sharkRetCode and a response, not errCode or the
                // reply cmdId; on success the statistics and crash report are deleted.
                boolean b = sharkRetCode == 0 && response != null;
                if (b) {
                    deleteStatistics(statistics);
                    deleteBuglyCrash(buglyReport);
                }
            }
        };
        sharkLoader.request(TuringUtil.getCmdId(gestureType),
                TuringUtil.getScCmdId(gestureType), request, new IdentifyResponse(), callBack);
    }

    /**
     * 立即上传结束后要么立即删除缓存，要么把原始数据缓存本地
     */
    protected void handleUploadImmediately(boolean upResult, UploadConfig.Builder builder,
                                           Map<File, String> statistics, BuglyReport buglyReport) {
        // Success deletes the statistics and crash report. A failure with isCache deletes them
        // only if storageTrainSample stores the sample, for example upResult false, isCache true,
        // stored true leads to deletion. Any other failure keeps them for the next upload.
        boolean successAddToCache = false;
        // 如果失败了，判断是否加入缓存继续上传
        if (!upResult && builder.isIsCache()) {
            successAddToCache = storageTrainSample(builder.getDataUsageType(), builder.getGestureType(),
                    builder.getUniqueId(), builder.getScenes(), (TuringRequest) builder.getDataReq());
        }
        if (!upResult && !successAddToCache) {
            return;
        }
        deleteStatistics(statistics);
        deleteBuglyCrash(buglyReport);
    }

    /**
     * 该次检测、上传是否达到每日数量限制
     * @return {@code true} 代表已经达到数量上限，为 {@code false} 则没达到
     */
    private boolean isOverMaxSamplesCountDaily() {
        // "k_d_s" holds the start time in milliseconds of the current daily window; without a
        // store, no limit applies.
        KeyValueStore store = getModuleContext().getStorageManager().getKeyValueStore();
        if (store == null) return false;
        String dstStr = store.getValue("k_d_s");
        // A missing start time opens a new window and resets the daily count to 0.
        if (TextUtils.isEmpty(dstStr)) {
            store.putValue("k_d_s", String.valueOf(System.currentTimeMillis()));
            countSamplesDaily(0);
            return false;
        } else {
            // Long.valueOf throws NumberFormatException if the stored text is not a number.
            long lastL = Long.valueOf(dstStr);
            long curtL = System.currentTimeMillis();
            // abs means a clock moved back by a day also resets, for example a start of 1000 and a
            // now of 86,401,000 gives exactly 86,400,000 and opens a new window.
            long duration = Math.abs(curtL - lastL);
            if (duration >= 24 * 60 * 60 * 1000) { // 超过一天
                store.putValue("k_d_s", String.valueOf(curtL));
                countSamplesDaily(0);
                return false;
            }
        }
        // A count equal to the limit already counts as reached, for example 10 of 10 returns true.
        return getSampleCountDaily() >= getModuleContext().getJob().getTSConfig().getMaxSamplesLimitDaily();
    }

    /**
     * 当天采集的样本总数
     */
    final int getSampleCountDaily() {
        // Reads "k_m_c_d"; a missing store or an empty value yields 0.
        KeyValueStore store = getModuleContext().getStorageManager().getKeyValueStore();
        if (store == null) return 0;
        String str = store.getValue("k_m_c_d");
        return TextUtils.isEmpty(str) ? 0 : Integer.valueOf(str);
    }

    /**
     * 记录当天采集的样本总数
     */
    final void countSamplesDaily(int size) {
        // Overwrites the count, not adds to it; without a store the value is dropped.
        KeyValueStore store = getModuleContext().getStorageManager().getKeyValueStore();
        if (store == null) return;
        store.putValue("k_m_c_d", String.valueOf(size));
    }


}
