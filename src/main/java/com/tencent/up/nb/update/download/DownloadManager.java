/*
 * Runs downloads through one shared instance. startDownload records a DownloadInfo per URL and
 * starts a thread for each new URL; that thread streams the response to the save path and reports
 * progress and a final state to every listener. mInfos is read by callers while worker threads
 * update or remove entries, so it is a concurrent map. init must run first, because save paths are
 * built from the context it stores in GlobalUtil.
 */
package com.tencent.up.nb.update.download;

import android.content.Context;

import com.tencent.up.nb.common.TLog;
import com.tencent.up.nb.update.download.data.DownloadInfo;
import com.tencent.up.nb.update.download.storage.DownloadFileManager;
import com.tencent.up.nb.update.download.util.GlobalUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads a URL on a worker thread into DownloadFileManager.getSaveFilePath(saveName). States
 * sent to the listeners: 2 downloading, 4 succeeded, 5 failed.
 */
public class DownloadManager {
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_SUCCEEDED = 4;
    public static final int STATE_FAILED = 5;

    private static DownloadManager sInstance;
    private boolean mInit;
    /**
     * One record per URL. A failed download removes its record so the URL can start again; a
     * successful one stays.
     */
    private final Map<String, DownloadInfo> mInfos = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<IDownloadManagerListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Buffered events as {url, state, errorCode, errorMsg}, guarded by this object's lock.
     */
    private final List<Object[]> mUnheard = new ArrayList<>();

    public static synchronized DownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadManager();
        }
        return sInstance;
    }

    public boolean isInit() {
        return mInit;
    }

    /**
     * DownloadFileManager builds every path from the context stored here.
     */
    public void init(Context context) {
        GlobalUtil.getInstance().setContext(context);
        mInit = true;
    }

    /** A download that ended before any listener was added is reported to the first one added. */
    public synchronized void addDownloadListener(IDownloadManagerListener listener) {
        // addIfAbsent keeps a listener from being added twice; the buffer is replayed and cleared
        // only when the add succeeds.
        if (mListeners.addIfAbsent(listener)) {
            for (Object[] e : mUnheard) {
                listener.onDownloadStateChanged((String) e[0], (Integer) e[1], (Integer) e[2], (String) e[3]);
            }
            mUnheard.clear();
        }
    }

    public DownloadInfo queryDownloadInfo(String url) {
        return mInfos.get(url);
    }

    /**
     * Returns 0 when the download starts (or is running), 4 when it is already complete, -1 for
     * an unusable request.
     */
    public int startDownload(String url, int type, String mimeType, String saveName, Map<String, String> headers) {
        if (url == null || saveName == null) {
            return -1;
        }
        // A known URL gives 4 only when it succeeded and its file still exists, otherwise 0 with
        // no new thread. For example, a second call while the first is running returns 0.
        DownloadInfo info = mInfos.get(url);
        if (info != null) {
            return info.mState == STATE_SUCCEEDED && new File(DownloadFileManager.getSaveFilePath(info.mFileName)).exists()
                    ? STATE_SUCCEEDED : 0;
        }
        info = new DownloadInfo();
        info.mUrl = url;
        info.mFileName = saveName;
        // The record is stored before the thread starts, so repeated calls for this URL see it.
        info.mState = STATE_DOWNLOADING;
        mInfos.put(url, info);
        final DownloadInfo task = info;
        new Thread(() -> download(task, headers)).start();
        return 0;
    }

    private void download(DownloadInfo info, Map<String, String> headers) {
        File file = new File(DownloadFileManager.getSaveFilePath(info.mFileName));
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(info.mUrl).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    connection.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            // The length is -1 when the server sends none, so listeners may get -1 as the total.
            long total = connection.getContentLengthLong();
            long received = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    received += n;
                    // Progress goes out after every chunk and is never buffered the way states
                    // are.
                    for (IDownloadManagerListener l : mListeners) {
                        l.onDownloadProgressChanged(info.mUrl, received, total);
                    }
                }
            }
            // The state is set before listeners are told, so a listener querying the record sees
            // 4.
            info.mState = STATE_SUCCEEDED;
            notifyState(info.mUrl, STATE_SUCCEEDED, 0, "");
        } catch (Exception e) {
            TLog.e("DownloadManager", info.mUrl + " " + e);
            // The partial file and the record are dropped so a later startDownload begins afresh;
            // listeners get 5 with code -1 and the exception text.
            file.delete();
            mInfos.remove(info.mUrl);
            notifyState(info.mUrl, STATE_FAILED, -1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Shares its lock with addDownloadListener, so an event is either buffered before a listener's
     * add and replayed to it, or delivered to it directly.
     */
    private synchronized void notifyState(String url, int state, int errorCode, String errorMsg) {
        if (mListeners.isEmpty()) {
            mUnheard.add(new Object[]{url, state, errorCode, errorMsg});
        }
        for (IDownloadManagerListener l : mListeners) {
            l.onDownloadStateChanged(url, state, errorCode, errorMsg);
        }
    }
}
