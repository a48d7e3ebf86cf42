/*
 * Puts a package into a fixed working directory and reports the outcome to an ILoadListener. A
 * load call stores the listener and passes this loader to UpdateManager, which answers through
 * onRequestResult or onDownloadResult. onRequestResult tries sources in a fixed order: a newer
 * cached zip or the current unpacked files, then the previous cached zip, then the zip bundled in
 * assets, and finally a fresh download. Each package is tracked in SharedPreferences by MD5 values
 * of the zip, of its URL (which names its cache folder) and of the unpacked files, and each step
 * compares and rewrites these values.
 */
package com.tencent.up.nb;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.up.nb.common.FuncUtils;
import com.tencent.up.nb.common.TLog;
import com.tencent.up.nb.update.IUpdateListener;
import com.tencent.up.nb.update.UpdateManager;
import com.tencent.up.nb.update.download.storage.DownloadFileManager;
import com.tencent.up.nb.update.download.util.GlobalUtil;

import java.io.File;

public class NBLoader implements IUpdateListener {

    private static volatile NBLoader sInstance = null;

    /**
     * Static, and set only by the first getInstance call. Every preferences read and UpdateManager
     * call below uses this Context.
     */
    private static Context context;
    private static INBListener mNBListener;
    /**
     * Each load call replaces this, so only the most recent caller receives results.
     */
    private ILoadListener mListener;//用于在requestUrl情况下的回调
    private volatile NBInfo mNBInfo; //用于存储NB包的相关信息


    /**
     * ctx is used only on the first call, which also gives it to GlobalUtil and creates
     * UpdateManager. Later calls return the existing loader and keep the earlier Context.
     */
    public static synchronized NBLoader getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new NBLoader();
            context = ctx;
            GlobalUtil.getInstance().setContext(context);
            UpdateManager.getInstance(context);

        }
        return sInstance;
    }

    public void setModuleName(String module)
    {
        ParamManager.setModuleName(module);
    }

    /**
     * 提供每个module依据reqeuestUrl进行加载的接口，注册回调，启动更新检测
     *
     * @param requestUrl
     * @param listener
     */
    public void loadByRequestUrl(String requestUrl, ILoadListener listener) {
        TLog.d("NBLoader", "loadByRequestUrl "  + "加载NB包");
        mListener = listener;
        // Passes this loader as the IUpdateListener, so the answer arrives in onRequestResult or
        // onDownloadResult.
        UpdateManager.getInstance(context).requestNBPackage(requestUrl, this);
    }

    /**
     * 当已知module的downloadurl 时，加载逻辑
     */
    public void loadByDownloadUrl(String downloadData, ILoadListener listener) {
        TLog.d("NBLoader", "loadByDownloadData "  + "加载NB包");
        mListener = listener;
        // Same listener handling as loadByRequestUrl, but it asks UpdateManager to download with
        // the given data instead of first requesting package info.
        UpdateManager.getInstance(context).downloadNBPackage(downloadData, this);
    }

    /**
     * True only when the save root is an existing directory with at least one entry. Its contents
     * are not checked.
     */
    public static boolean alreadyHasPackage() {
        TLog.d("NBLoader","alreadyHasPackage");
        File f = new File(DownloadFileManager.getNBSavePathRootDir());
        boolean hasPackage = false;
        if (f != null && f.exists() && f.isDirectory()) {
            TLog.d("NBLoader","file not null");
            if (f.listFiles() != null && f.listFiles().length > 0) {
                hasPackage = true;
            }
        }
        return hasPackage;
    }

    public static void setINBListener(INBListener listener) {
        mNBListener = listener;
    }

    public static INBListener getINBListener() {
        return mNBListener;
    }

    @Override
    public void onRequestResult(boolean succ, boolean useNB) {
        if (useNB) {
            //使用NB包
            //1. 有更新
            if (hasNewerPackage()) {
                TLog.d("NBLoader", "有更新的NB包");
                //1.1 使用新包成功
                if (useNewerPacakge()) {
                    //1.1.1 loadcallback
                    TLog.d("NBLoader", "使用新的NB包");
                    if (mListener != null)
                        mListener.onLoadResult(true, true);
                }
                //1.2 使用新包失败
                else {
                    //1.2.1 使用上一份备份包
                    if (useLastPackage()) {
                        //1.2.1 loadcallback
                        TLog.d("NBLoader", "使用旧的NB包");
                        if (mListener != null)
                            mListener.onLoadResult(true, true);
                    }
                    //1.2.2 使用上一份备份包也失败了
                    else {
                        //1.2.3使用assets 内置包
                        useAssetesPacakge();
                    }
                }

            }
            //2. 没有更新
            else {
                //1.1 使用当前包成功
                if (useCurPackage()) {
                    //1.1.1 load callback
                    TLog.d("NBLoader", "使用当前的NB包");
                    if (mListener != null)
                        mListener.onLoadResult(true, true);
                }
                //1.2 使用当前包失败
                else {
                    //1.2.1 使用上一份备份包
                    if (useLastPackage()) {
                        //1.2.1 loadcallback
                        TLog.d("NBLoader", "使用旧的NB包");
                        if (mListener != null)
                            mListener.onLoadResult(true, true);
                    }
                    //1.2.2 使用上一份备份包也失败了
                    else {
                        //1.2.3使用assets 内置包
                        useAssetesPacakge();
                    }
                }

            }
        } else {
            //不使用NB包,直接返回成功
            if (mListener != null)
                mListener.onLoadResult(true, false);
        }

    }


    /**
     * An empty stored value means no newer package was recorded, so the result is false. Otherwise
     * "newer" means the recorded unpack MD5 differs from what the working directory hashes to now.
     */
    private boolean hasNewerPackage() {
        boolean hasNew = false;
        SharedPreferences setting = FuncUtils.getSharedPreferences(context);
        String unzipFilesMD5 = setting.getString("PREF_NB_NEW_UNZIP_MD5", "");//新包解压后的md5
        TLog.d("NBLoader", "新包解压md5 :" + unzipFilesMD5);
        if (!TextUtils.isEmpty(unzipFilesMD5)) {
            String recUnzipFilesMD5 = FuncUtils.getUnzipFilesMD5(DownloadFileManager.getNBRealUseFilesDir());//常规使用目录
            TLog.d("NBLoader", "当前包解压md5 :" + recUnzipFilesMD5);
            if (!unzipFilesMD5.equals(recUnzipFilesMD5)) {
                hasNew = true;
            }
        }
        return hasNew;
    }

    /**
     * Only compares MD5 values and changes no files. It succeeds when the MD5 recorded at the last
     * unpack equals the current hash of the working directory. An empty record always fails.
     */
    private boolean useCurPackage() {
        boolean realUse = false;
        SharedPreferences setting = FuncUtils.getSharedPreferences(context);
        String current = setting.getString("PREF_NB_FILES_MD5", "");//本地MD5记录
        String targetFile = DownloadFileManager.getNBRealUseFilesDir();//常规加载目录
        String targetFileMd5 = FuncUtils.getUnzipFilesMD5(targetFile);

        if (!TextUtils.isEmpty(current) && current.equals(targetFileMd5)) {
            realUse = true;
            TLog.d("NBLoader", "使用原先的文件");
        }

        return realUse;
    }

    private boolean useNewerPacakge() {
        TLog.d("NBLoader", "准备使用新的NB包");
        boolean newValid = false;
        newValid = usePacakge(true);
        return newValid;
    }

    private boolean useLastPackage() {
        TLog.d("NBLoader", "准备使用旧的NB包");
        boolean lastValid = false;
        lastValid = usePacakge(false);
        return lastValid;
    }

    /**
     * Serves both the new and the old slot, and useNew picks which PREF_NB_NEW_* or PREF_NB_OLD_*
     * keys are read. It returns false early when the URL MD5 or the file name is empty, or when
     * the cache folder or the zip does not exist.
     */
    private boolean usePacakge(boolean useNew) {
        boolean valid = false;
        SharedPreferences setting = FuncUtils.getSharedPreferences(context);

        String packageName = "";
        String targetMd5 = "";
        String urlMd5 = "";


        if (useNew) {
            targetMd5 = setting.getString("PREF_NB_NEW_ZIP_MD5", "");
            urlMd5 = setting.getString("PREF_NB_NEW_URL_MD5", "");
        } else {
            targetMd5 = setting.getString("PREF_NB_OLD_ZIP_MD5", "");
            urlMd5 = setting.getString("PREF_NB_OLD_URL_MD5", "");
        }
        if (TextUtils.isEmpty(urlMd5)) {
            TLog.d("NBLoader", "urlmd5 为空");
            return valid;
        }

        // The URL MD5 is the name of the cache folder that holds this slot's zip.
        String packageDir = DownloadFileManager.getNBCachePath(urlMd5);
        File targetDirec = new File(packageDir);//用于存储当前需要使用压缩包的目录
        if (targetDirec != null && targetDirec.exists()) {

            if (useNew) {
                packageName = setting.getString("PREF_NB_NEW_FILENAME", "");
            } else {
                packageName = setting.getString("PREF_NB_OLD_FILENAME", "");
            }

            if (TextUtils.isEmpty(packageName)) {
                TLog.d("NBLoader", "压缩包文件名未保存");
                return valid;
            }

            String path = packageDir + File.separator + packageName;
            File packFile = new File(path);
            if (packFile == null || packFile.exists() == false) {
                TLog.d("NBLoader", "压缩包文件不存在");
                return valid;
            }

            try {
                //检查压缩包的MD5值,如果符合要求就解压缩
                String recPackagemd5 = FuncUtils.getFileMD5(path);
                // When no zip MD5 is stored, this check is skipped and the zip is unpacked without
                // verification.
                if (!TextUtils.isEmpty(targetMd5) && !targetMd5.equals(recPackagemd5)) {
                    TLog.d("NBLoader", "压缩包MD5值不同");
                    // A zip whose MD5 does not match is deleted, and all five keys of its slot are
                    // blanked. From then on the slot fails the empty URL MD5 check until new
                    // values are written.
                    FuncUtils.clearFiles(path);  //删除文件
                    // 删除文件后，清空保留记录
                    if (useNew) {
                        setting.edit().putString("PREF_NB_NEW_ZIP_MD5", "").commit();
                        setting.edit().putString("PREF_NB_NEW_VERSION", "").commit();
                        setting.edit().putString("PREF_NB_NEW_FILENAME", "").commit();
                        setting.edit().putString("PREF_NB_NEW_URL_MD5", "").commit();
                        setting.edit().putString("PREF_NB_NEW_UNZIP_MD5", "").commit();
                    } else {
                        setting.edit().putString("PREF_NB_OLD_ZIP_MD5", "").commit();
                        setting.edit().putString("PREF_NB_OLD_VERSION", "").commit();
                        setting.edit().putString("PREF_NB_OLD_FILENAME", "").commit();
                        setting.edit().putString("PREF_NB_OLD_URL_MD5", "").commit();
                        setting.edit().putString("PREF_NB_OLD_UNZIP_MD5", "").commit();
                    }

                    return valid;
                } else {
                    //解压新下载的文件目录到常规使用目录
                    FuncUtils.clearFiles(DownloadFileManager.getNBRealUseFilesDir());
                    // The working directory is emptied first, so files from a previous package
                    // cannot mix with this one.
                    FuncUtils.UnZipFolder(path, DownloadFileManager.getNBRealUseFilesDir());


                    //检查解压后的文件夹
                    String unzipFilesMD5 = FuncUtils.getUnzipFilesMD5(DownloadFileManager.getNBRealUseFilesDir());
                    TLog.d("NBLoader", "解压文件md5为 " + unzipFilesMD5);

                    // The unpack MD5 goes into the slot key and into PREF_NB_FILES_MD5. After the
                    // new slot is used, hasNewerPackage finds matching values and useCurPackage
                    // accepts the directory, as long as the directory stays unchanged.
                    if (useNew) {
                        setting.edit().putString("PREF_NB_NEW_UNZIP_MD5", unzipFilesMD5).commit();
                    } else {
                        setting.edit().putString("PREF_NB_OLD_UNZIP_MD5", unzipFilesMD5).commit();
                    }

                    //将当前文件夹的md5记录好，用于下次不在更新进行对比
                    setting.edit().putString("PREF_NB_FILES_MD5", unzipFilesMD5).commit();
                    valid = true;

                }
            } catch (Exception e) {
                TLog.d("NBLoader", "出现异常 " + e.toString());
                e.printStackTrace();
            }

        } else {
            TLog.d("NBLoader", "文件夹不存在");
            return valid;
        }


        return valid;
    }

    /**
     * Last resort before a download. It copies the zip bundled in assets to the save root and
     * unpacks it into the working directory.
     */
    private void useAssetesPacakge() {

        TLog.d("NBLoader", "使用assets内置包");
        //清理使用目录下所有文件
        TLog.d("NBLoader", "清理NB缓存");
        // This first clear runs before the copy, so the working directory is empty even if the
        // copy fails.
        FuncUtils.clearFiles(DownloadFileManager.getNBRealUseFilesDir());


        //将文件复制到sd卡中
        TLog.d("NBLoader", " 使用assets内置package!");
        // The copy lands in the save root, which also makes alreadyHasPackage return true
        // afterwards.
        boolean copyResult = FuncUtils.copyAssetesFiles2SD(context, FuncUtils.getAssetesFileName(), DownloadFileManager.getNBSavePathRootDir());
        TLog.d("NBLoader", " 复制assets内置package 结果为 " + copyResult);

        if (copyResult) {
            //解压到使用目录
            try {
                TLog.d("NBLoader", " 复制assets内置package成功!");
                String filepath = DownloadFileManager.getNBSavePathRootDir() + File.separator + FuncUtils.getAssetesFileName();
                //清理使用目录下所有文件
                FuncUtils.clearFiles(DownloadFileManager.getNBRealUseFilesDir());
                FuncUtils.UnZipFolder(filepath, DownloadFileManager.getNBRealUseFilesDir());

                //执行记录操作
                String unzipFilesMD5 = FuncUtils.getUnzipFilesMD5(DownloadFileManager.getNBRealUseFilesDir());
                SharedPreferences setting = FuncUtils.getSharedPreferences(context);
                setting.edit().putString("PREF_NB_FILES_MD5", unzipFilesMD5).commit();

                // The early return, which skips the download below, happens only when a listener
                // is set.
                if (mListener != null) {
                    TLog.d("NBLoader", "使用assetes文件");
                    mListener.onLoadResult(true, true);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();

                if (mListener != null) {
                    TLog.d("NBLoader", "使用assetes文件失败");
                    mListener.onLoadResult(false, true);
                    return;
                }
            }
        }
        //如果内置包用不了，则等待下载最新的压缩包
        TLog.d("NBLoader", "使用assets内置包失败，等待下载完成");
        UpdateManager.getInstance(context).setNeedDownloadResult(true);
        UpdateManager.getInstance(context).downloadNBPackage();


    }


    //执行解压操作,并记录解压后文件的md5值
    private boolean useLastestZipPackage() {

        boolean useLatest = false;

        TLog.d("NBLoader", "使用最新的包");

        try {
            SharedPreferences setting = FuncUtils.getSharedPreferences(context);


            String urlMd5 = setting.getString("PREF_NB_NEW_URL_MD5", "");
            if (TextUtils.isEmpty(urlMd5)) {
                TLog.d("NBLoader", "目录MD5为空");
                return useLatest;
            }

            String packageName = setting.getString("PREF_NB_NEW_FILENAME", "");
            if (TextUtils.isEmpty(packageName)) {
                TLog.d("NBLoader", "最新的包包名为空");
                return useLatest;
            }


            String filepath = DownloadFileManager.getNBCachePath(urlMd5) + File.separator + packageName;
            //解压到使用目录
            FuncUtils.clearFiles(DownloadFileManager.getNBRealUseFilesDir());
            FuncUtils.UnZipFolder(filepath, DownloadFileManager.getNBRealUseFilesDir());
            String unzipFilesMD5 = FuncUtils.getUnzipFilesMD5(DownloadFileManager.getNBRealUseFilesDir());
            setting.edit().putString("PREF_NB_FILES_MD5", unzipFilesMD5).commit();


            TLog.d("NBLoader", "使用解压的最新的文件");
            useLatest = true;

        } catch (Exception e) {

            TLog.d("NBLoader", " 解压失败!");
            e.printStackTrace();


        }


        return useLatest;
    }


    @Override
    public void onDownloadResult(boolean succ) {
        TLog.d("NBLoader", " 下载回调，下载结果过 " + succ);
        if (succ) {
            UpdateManager.getInstance(context).setNeedDownloadResult(false);
        }
        if (succ && useLastestZipPackage()) {
            if (mListener != null)
                mListener.onLoadResult(true, true);
        } else {
            if (mListener != null)
                mListener.onLoadResult(false, true);
        }
    }


    //NB包信息
    public class NBInfo {
        public String filePath;    //目标NB包所在的路径
        public String versionNo;   //NB版本号
        public String fileMD5;      //文件MD5码
    }

    //用于提供NB包所在的使用目录
    public NBInfo getNBInfo() {
        mNBInfo = new NBInfo();
        mNBInfo.filePath = DownloadFileManager.getNBRealUseFilesDir();
        return mNBInfo;
    }
}
