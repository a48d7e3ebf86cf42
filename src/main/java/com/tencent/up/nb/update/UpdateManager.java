/*
 * Decides whether a newer NB zip package must be fetched, then downloads it, verifies it and
 * records it in shared preferences. A request starts either in requestNBPackage, which answers
 * through urlRequestListener, or in the downloadNBPackage(url, listener) overload, which parses
 * the URL locally. Both end in resolveRetString, which either switches to H5 mode or starts a
 * thread that builds mServerPackageInfo and downloads when the cached package differs.
 * DownloadManager reports back through mDownloadListener, and onNBPackageDownloadSucc verifies,
 * unzips and moves the previous package's keys to the OLD preference slots. Results reach the
 * single stored IUpdateListener through requestCallback and downloadCallback.
 */
package com.tencent.up.nb.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.up.nb.ParamManager;
import com.tencent.up.nb.common.FuncUtils;
import com.tencent.up.nb.common.TLog;
import com.tencent.up.nb.update.download.DownloadManager;
import com.tencent.up.nb.update.download.IDownloadManagerListener;
import com.tencent.up.nb.update.download.data.DownloadInfo;
import com.tencent.up.nb.update.download.storage.DownloadFileManager;
import com.tencent.up.nb.update.request.IURLRequestListener;
import com.tencent.up.nb.update.request.URLRequester;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateManager {
	protected volatile static UpdateManager mUpdateManager = null;
	private boolean useNB = true;
	private volatile PackageInfo mServerPackageInfo;
	/**
	 * Assigned only when the instance is first created; contexts passed to later getInstance calls
	 * are ignored.
	 */
	public static Context context = null;
	private PackageInfo mLocalPackageInfo;
	private IUpdateListener mListener;
	private String mCacheFileName = "";
	/**
	 * Download results reach the listener only while this is true; it starts false and changes
	 * only through setNeedDownloadResult.
	 */
	private boolean needDownloadRet = false;
	/**
	 * URL of the download in progress. A repeat start for the same URL is skipped until
	 * downloadCallback or a failure-type state in mDownloadListener resets this to empty.
	 */
	private String mDownloadingUrl = "";

	/**
	 * Double-checked creation; the context is stored and old package files are pruned only when
	 * the instance is created.
	 */
	public static synchronized UpdateManager getInstance(Context cxt) {
		if (mUpdateManager == null) {
			synchronized (UpdateManager.class) {
				if (mUpdateManager == null) {
					mUpdateManager = new UpdateManager();
					context = cxt;
					UpdateManager.deleteOldPackage();
				}
			}
		}
		return mUpdateManager;
	}

	/**
	 * Deletes every entry in the NB save root whose path contains neither the previous nor the
	 * current URL MD5 from preferences. For example, with old "a1" and new "b2", ".../b2.zip"
	 * stays and ".../c3.zip" is cleared; if both keys are empty, nothing is removed.
	 */
	private static void deleteOldPackage() {
		SharedPreferences mSettings = FuncUtils.getSharedPreferences(context);
		String oldMD5 = mSettings.getString("PREF_NB_OLD_URL_MD5", "");
		String newMD5 = mSettings.getString("PREF_NB_NEW_URL_MD5", "");
		if (!TextUtils.isEmpty(oldMD5) || !TextUtils.isEmpty(newMD5)) {
			String path = DownloadFileManager.getNBSavePathRootDir();
			File file = new File(path);
			File[] files = file.listFiles();
			// listFiles returns null when the directory is missing or unreadable, and the loop is
			// then skipped.
			if (files != null) {
				for (File one : files) {
					String filePath = one.getPath();
					boolean deleteFlag = true;
					if (!TextUtils.isEmpty(oldMD5)) {
						if (filePath.contains(oldMD5)) {
							deleteFlag = false;
						}
					}
					if (!TextUtils.isEmpty(newMD5)) {
						if (filePath.contains(newMD5)) {
							deleteFlag = false;
						}
					}
					if (deleteFlag) {
						FuncUtils.clearFiles(one.getAbsolutePath());
					}
				}
			}
		}
	}

	/**
	 * 异步请求NB包信息
	 */
	public void requestNBPackage(String url, IUpdateListener listener) {
		TLog.d("NBUpdate", "开始请求NB包");
		// Replaces any earlier listener; every later request and download callback goes to this
		// one.
		mListener = listener;
		boolean ret = URLRequester.getUrl(url, urlRequestListener);
		// If the request could not even be started, failure is reported at once; otherwise the
		// outcome arrives in urlRequestListener.
		if (!ret && mListener != null) {
			TLog.d("NBUpdate", "getUrl 失败");
			requestCallback(false);
		}
	}

	/**
	 * 异步下载NB包信息
	 */
	public void downloadNBPackage(String url, IUpdateListener listener) {
		TLog.d("NBUpdate", "开始请求NB包");
		mListener = listener;
		if (!TextUtils.isEmpty(url)) {
			// The URL itself carries the package description, so no network request is made and
			// the parsed JSON goes straight to resolveRetString.
			JSONObject downloadJson = FuncUtils.parseUrlData(url);
			if (downloadJson != null) {
				resolveRetString(downloadJson.toString());
				return;
			}
		}
		TLog.d("NBUpdate", "downloadJson null");
		requestCallback(false);
	}

	/**
	 * 尝试下载NB包
	 */
	public void downloadNBPackage() {
		// Restarts a download from the server info gathered by an earlier resolveRetString. If
		// that info is missing, or lacks a URL or file name, a failed download is reported.
		TLog.d("NBUpdate", "尝试下载NB包");

		boolean needDownload = true;

		if (mServerPackageInfo != null) {
			String url = mServerPackageInfo.downloadUrl;
			if (TextUtils.isEmpty(url) || TextUtils.isEmpty(mServerPackageInfo.fileName)) {
				downloadCallback(false);
				return;
			}
		} else {
			downloadCallback(false);
			return;
		}

		// An existing DownloadManager record for this URL means nothing new is started and no
		// callback is issued here.
		DownloadInfo info = DownloadManager.getInstance().queryDownloadInfo(mServerPackageInfo.downloadUrl);
		if (info != null) {
			needDownload = false;
			TLog.d("NBUpdate", "下载信息不为空，继续下载");
		} else {
			TLog.d("NBUpdate", "下载信息为空，开始下载");
		}

		if (needDownload) {
			downloadNBPackage(mServerPackageInfo.downloadUrl, mServerPackageInfo.fileName);
		}
	}

	public void setNeedDownloadResult(boolean needdown) {
		needDownloadRet = needdown;
	}

	private IURLRequestListener urlRequestListener = new IURLRequestListener() {

		// With code 0 and a body, the package description comes from "data", or else from
		// "result". With 302 and a body, the body is parsed by parseUrlData. Every other case,
		// including empty fields or a parse error, falls through to a failed request callback.
		public void onResult(int retCode, String retString) {
			if (retCode == 0 && !TextUtils.isEmpty(retString)) {
				try {
					JSONObject jsonObject = new JSONObject(retString);
					if (jsonObject != null) {
						String dataStr = jsonObject.optString("data");
						if (!TextUtils.isEmpty(dataStr)) {
							resolveRetString(dataStr);
							return;
						}
						String resultStr = jsonObject.optString("result");
						if (!TextUtils.isEmpty(resultStr)) {
							resolveRetString(resultStr);
							return;
						}
					}
				} catch (Exception e) {
					TLog.e("urlRequestListener", " onResult" + e);
				}

			} else if (retCode == 302) {

				if (!TextUtils.isEmpty(retString)) {
					TLog.d("NBUpdate 302","result " + retString);
					JSONObject downloadJson = FuncUtils.parseUrlData(retString);
					if (downloadJson != null) {
						resolveRetString(downloadJson.toString());
						return;
					}
				}
				TLog.d("NBUpdate 302","result null");
			}

			requestCallback(false);
		}
	};

	/**
	 * Parses the package description. An sdkType of "1" selects NB; anything else stores the
	 * description's url as the H5 URL and reports failure with useNB false. For NB, success is
	 * reported as soon as the worker thread starts, before the package is checked or downloaded.
	 * Invalid JSON reports failure.
	 */
	private void resolveRetString(final String retString) {
		TLog.d("NBUpdate","resolveRetString " + retString);
		boolean succ = false;
		try {
			final JSONObject retObj = new JSONObject(retString);
			if (retObj != null) {
				String sdkType = retObj.optString("sdkType");
				this.useNB = "1".equals(sdkType);
				if (!this.useNB) {					
					String url = retObj.optString("url");
					ParamManager.setH5Url("" + url);
					requestCallback(false);
					return;
				}

				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							String downloadUrl = retObj.optString("url");
							// The saved name is the MD5 of the download URL plus ".zip", so one
							// URL always maps to one file and to the urlMD5 that
							// PackageInfo.equals compares.
							String savaName = FuncUtils.getStringMD5(downloadUrl) + ".zip";
							PackageInfo serverPackageInfo = new PackageInfo();
							serverPackageInfo.fileMD5 = retObj.optString("pack_md5");
							serverPackageInfo.versionNo = retObj.optString("version_no");
							serverPackageInfo.fileName = savaName;
							serverPackageInfo.downloadUrl = downloadUrl;
							serverPackageInfo.urlMD5 = FuncUtils.getStringMD5(downloadUrl);
							// Set before any download starts, so onNBPackageDownloadSucc and the
							// no-argument downloadNBPackage can match against it.
							mServerPackageInfo = serverPackageInfo;
							TLog.d("NBUpdate","服务器新包 md5 " + mServerPackageInfo.fileMD5 + " 版本号 " + mServerPackageInfo.versionNo + " fileName " + savaName);
							if (needDownloadPackage(serverPackageInfo) && !TextUtils.isEmpty(downloadUrl)) {
								downloadNBPackage(downloadUrl, savaName);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				succ = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		requestCallback(succ);
	}

	/**
	 * Returns the last "/"-separated segment: "a/b/pkg.zip" gives "pkg.zip", and "a/b/" gives "b"
	 * because split drops trailing empty strings. An empty path gives "nb_package.zip".
	 */
	private String getStoreName(String packPath) {
		if (!TextUtils.isEmpty(packPath)) {
			String[] nameArray = packPath.split("/");
			if (nameArray != null && nameArray.length > 0) {
				return nameArray[nameArray.length - 1];
			}
		}
		return "nb_package.zip";
	}

	private void downloadNBPackage(String url, String saveN) {
		// Setting mDownloadingUrl before starting makes repeated calls for the same URL return
		// immediately while it is still active.
		if(!url.equals(mDownloadingUrl)) {
			mDownloadingUrl = url;
			TLog.d("NBUpdate","下载nb包");
			if (!DownloadManager.getInstance().isInit()) {
				DownloadManager.getInstance().init(context);
			}

			Map<String, String> headMap = new HashMap<String, String>();
			// STATE_SUCCEEDED means the file is already complete and is reported at once. A return
			// of 0 means the download proceeds and its end arrives through mDownloadListener; any
			// other code is reported as failure.
			final int retCode = DownloadManager.getInstance().startDownload(url, 2, "resource/tm.android.unknown", saveN, headMap);
			TLog.d("NBUpdate","下载返回码 " + retCode);
			DownloadManager.getInstance().addDownloadListener(mDownloadListener);
			if (retCode == DownloadManager.STATE_SUCCEEDED) {
				downloadCallback(true);
			} else if (retCode != 0) {
				downloadCallback(false);
			}
		}
	}

	/**
	 * A download is needed unless the cached package named in preferences still exists with a
	 * matching MD5 and came from the same URL. This also refreshes mLocalPackageInfo, which
	 * onNBPackageDownloadSucc later copies into the OLD slots.
	 */
	private boolean needDownloadPackage(PackageInfo packageInfo) {
		TLog.d("NBUpdate","检查是否需要下载NB包");
		boolean isNew = true;
		mLocalPackageInfo = getLocalPackageInfo();
		if (checkCacheFileValid(mLocalPackageInfo)) {
			if (mLocalPackageInfo.equals(packageInfo)) {
				isNew = false;
			}
		}
		return isNew;
	}

	/**
	 * The file is valid if it exists and either no MD5 is recorded or its computed MD5 matches the
	 * recorded one; a hashing exception makes it invalid.
	 */
	private boolean checkCacheFileValid(PackageInfo packageInfo) {
		boolean checkRet = false;
		TLog.d("NBUpdate","检查缓存NB包是否正常");
		if (packageInfo != null) {
			String name = packageInfo.fileName;
			String filePath = DownloadFileManager.getSaveFilePath(name);
			File file = new File(filePath);
			if (file.exists()) {
				if(!TextUtils.isEmpty(packageInfo.fileMD5)) {
					try {
						String tMd5 = FuncUtils.getFileMD5(filePath);
						TLog.d("NBUpdate","文件实际MD5 : " + tMd5);
						if (!TextUtils.isEmpty(tMd5) && tMd5.equals(packageInfo.fileMD5)) {
							TLog.d("NBUpdate","文件MD5一致");
							checkRet = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
						TLog.d("NBUpdate","发生异常");
					}
				} else {
					checkRet = true;
				}
			} else {
				TLog.d("NBUpdate","文件不存在");
			}
		}
		return checkRet;
	}

	/**
	 * Reads the current package from the PREF_NB_NEW_* keys. Missing keys become empty strings,
	 * and an empty urlMD5 makes equals return false.
	 */
	private PackageInfo getLocalPackageInfo() {
		PackageInfo localPackageInfo = new PackageInfo();
		SharedPreferences mSettings = FuncUtils.getSharedPreferences(context);
		String version = mSettings.getString("PREF_NB_NEW_VERSION", "");
		localPackageInfo.versionNo = version;
		String md5 = mSettings.getString("PREF_NB_NEW_ZIP_MD5", "");
		localPackageInfo.fileMD5 = md5;
		String fileName = mSettings.getString("PREF_NB_NEW_FILENAME", "");
		localPackageInfo.fileName = fileName;
		String urlMd5 = mSettings.getString("PREF_NB_NEW_URL_MD5", "");
		localPackageInfo.urlMD5 = urlMd5;
		mCacheFileName = fileName;//缓存nb包名
		TLog.d("NBUpdate","旧包 md5 " + md5 + " 版本号 " + version + " fileName " + fileName);
		return localPackageInfo;
	}

	/**
	 * Equality depends only on urlMD5, so descriptors from the same download URL match even with
	 * different versions, and one with an empty urlMD5 never equals anything.
	 */
	public class PackageInfo {
		public String fileName;
		public String versionNo;
		public String fileMD5;
		public String unzipMD5;
		public String downloadUrl;
		public String urlMD5;

		@Override
		public boolean equals(Object obj) {
			boolean res = false;
			if (obj != null) {
				if(!TextUtils.isEmpty(urlMD5)) {
					PackageInfo p = (PackageInfo)obj;
					res = urlMD5.equals(p.urlMD5);
				} 
			}
			return res;
		}
	}

	/**
	 * Proceeds only if the finished URL matches mServerPackageInfo. It copies the zip into the
	 * cache directory keyed by urlMD5, checks the MD5 when the server supplied one, unzips there
	 * and hashes the extracted files. Any copy, hash or unzip exception reports a failed download.
	 */
	private void onNBPackageDownloadSucc(String url) {
		TLog.d("NBUpdate","nb 包下载成功");
		DownloadInfo mAppBundleDownloadInfo = DownloadManager.getInstance().queryDownloadInfo(url);
		if (mAppBundleDownloadInfo != null) {
			if (!TextUtils.isEmpty(mAppBundleDownloadInfo.mFileName) && mServerPackageInfo != null
					&& url.equals(mServerPackageInfo.downloadUrl)) { // 服务器数据和下载回调的包信息需要一致
				String filepath = DownloadFileManager.getSaveFilePath(mAppBundleDownloadInfo.mFileName);
				PackageInfo filePackageInfo = new PackageInfo();
				String tName = mAppBundleDownloadInfo.mFileName;	
				String path = DownloadFileManager.getNBCachePath(mServerPackageInfo.urlMD5) + File.separator + tName;
				String fileMD5;
				String unzipMD5;
				try {
					FuncUtils.copyFile(filepath, path);
					fileMD5 = FuncUtils.getFileMD5(filepath);
				} catch (Exception e) {
					TLog.d("NBUpdate","出现异常 e " + e.toString());
					downloadCallback(false);
					e.printStackTrace();
					return;
				}
				if (!TextUtils.isEmpty(mServerPackageInfo.fileMD5)) {
					if (TextUtils.isEmpty(fileMD5) || !fileMD5.equals(mServerPackageInfo.fileMD5)) {
						TLog.d("NBUpdate","MD5 值不一致");
						downloadCallback(false);
						return;
					}
				}
				try {
					// getStringMD5(url) equals mServerPackageInfo.urlMD5 here because url was
					// matched to downloadUrl above, so unzipping happens in the same directory the
					// zip was copied to.
					FuncUtils.UnZipFolder(path, DownloadFileManager.getNBCachePath(FuncUtils.getStringMD5(url)));
					unzipMD5 = FuncUtils.getUnzipFilesMD5(DownloadFileManager.getNBCachePath(FuncUtils.getStringMD5(url)));
				} catch (Exception e) {
					TLog.d("NBUpdate","出现异常 e " + e.toString());
					downloadCallback(false);
					e.printStackTrace();
					return;
				}
				mServerPackageInfo.fileMD5 = fileMD5;
				filePackageInfo.fileMD5 = fileMD5;
				filePackageInfo.fileName = mAppBundleDownloadInfo.mFileName;
				filePackageInfo.versionNo = mServerPackageInfo.versionNo;
				filePackageInfo.urlMD5 = mServerPackageInfo.urlMD5;
				// Both descriptors carry the same urlMD5 here, so this fails only when that MD5 is
				// empty, in which case nothing is saved and no callback is made.
				if (mServerPackageInfo.equals(filePackageInfo)) {
					TLog.d("NBUpdate","nb 包下载成功保存参数 filePackageInfo.urlMD5 = " + filePackageInfo.urlMD5 + "  "
							+ FuncUtils.getStringMD5(url) + "  解压包MD5 = " + unzipMD5);
					SharedPreferences mSettings = FuncUtils.getSharedPreferences(context);
					mSettings.edit().putString("PREF_NB_NEW_ZIP_MD5", filePackageInfo.fileMD5).commit();
					mSettings.edit().putString("PREF_NB_NEW_VERSION", filePackageInfo.versionNo).commit();
					mSettings.edit().putString("PREF_NB_NEW_FILENAME", filePackageInfo.fileName).commit();
					// If the synchronous commit of the unzip MD5 fails, it is retried with the
					// asynchronous apply.
					boolean ret = mSettings.edit().putString("PREF_NB_NEW_UNZIP_MD5", unzipMD5).commit();
					TLog.d("NBUpdate","nb 包下载成功保存参数 succ" + ret);
					if (!ret) {
						mSettings.edit().putString("PREF_NB_NEW_UNZIP_MD5", unzipMD5).apply();
					}
					mSettings.edit().putString("PREF_NB_NEW_URL_MD5", filePackageInfo.urlMD5).commit();
					// When the new package came from a different URL than the local one, the
					// previous package's details go to PREF_NB_OLD_*, so deleteOldPackage keeps
					// its files on the next start.
					if (!mServerPackageInfo.equals(mLocalPackageInfo)) {
						mSettings.edit().putString("PREF_NB_OLD_ZIP_MD5", mLocalPackageInfo.fileMD5).commit();
						mSettings.edit().putString("PREF_NB_OLD_URL_MD5", mLocalPackageInfo.urlMD5).commit();
						mSettings.edit().putString("PREF_NB_OLD_FILENAME", mLocalPackageInfo.fileName).commit();
						mSettings.edit().putString("PREF_NB_OLD_VERSION", mLocalPackageInfo.versionNo).commit();
					}
					downloadCallback(true);
				}
			}
		}
	}
	
	private IDownloadManagerListener mDownloadListener = new IDownloadManagerListener() {

		@Override
		public void onDownloadStateChanged(String downloadUrl, int state, int errorCode, String errorMsg) {

			TLog.d("Download","state = " + state);
			// Success leads to verification and saving. STATE_FAILED and the states 3 and 6 only
			// clear mDownloadingUrl so the URL can be started again.
			if (state == DownloadManager.STATE_SUCCEEDED) {
				TLog.d("Download","url = " + downloadUrl + " 下载成功!");
				onNBPackageDownloadSucc(downloadUrl);

			} else if (state == 6 || state == DownloadManager.STATE_FAILED || state == 3) {
				mDownloadingUrl = "";
			}
		}

		@Override
		public void onDownloadProgressChanged(String downloadUrl, long receivedLength, long totalLength) {
			TLog.d("Download","receivedLen = " + receivedLength);
		}
	};

	/**
	 * useNB holds the last parsed sdkType and is true before any response.
	 */
	private void requestCallback(boolean res) {
		if (mListener != null) {
			mListener.onRequestResult(res,useNB);
		}
	}

	private void downloadCallback(boolean res) {
		// Cleared before any delivery, so the same URL can be downloaded again even when the
		// result is not passed to the listener.
		mDownloadingUrl = "";
		if (mListener != null && needDownloadRet) {
			mListener.onDownloadResult(res);
		}
	}
}
