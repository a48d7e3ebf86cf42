package com.tencent.gcloud.transceivertool.command.TransferFile;

import android.util.Log;

import com.tencent.gcloud.transceivertool.TransceiverManager;
import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;
import com.tencent.gcloud.transceivertool.report.ReportBase;
import com.tencent.gcloud.transceivertool.util.CosSigUtil;
import com.tencent.gcloud.transceivertool.util.FileUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Data goes in through the constructor's msg map and comes out through the result map.
 */
public class TransferFileTask extends TNetCommandTask {
    /**
     * The log tag is shared by every log call in this class.
     */
    private String TAG = ConfigConsts.LOG_TAG;

    /**
     * msg is copied into data, so later edits made by checkParamValid and the subtask builder
     * don't touch the caller's map.
     */
    public TransferFileTask(String name, long taskID, String type,Map<String,String> msg)
    {
        this.name = name;
        this.taskID = taskID;
        this.type = type;
        this.result =  new HashMap<String, String>();
        this.data = new HashMap<String, String>();

        this.data.putAll(msg);


        // Every report field is filled in up front, with empty strings for the ones executeTask
        // sets later, so a task that fails early still reports the full set of keys; event_id is a
        // fresh UUID for each task object.
        this.result.put("taskid",String.valueOf(this.taskID));
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type",this.name);

        this.result.put("network_type","");
        this.result.put("client_addr","");
        this.result.put("filename","");
        this.result.put("filesize","");
        this.result.put("client_path","");
        this.result.put("server_path","");
        this.result.put("upload_time","");
        this.result.put("event_code","");
        this.result.put("event_total_time","");
    }

    @Override
    public void executeTask(){
        long startTime = System.currentTimeMillis(),endTime;
        //discard task if task finish uploading
        if(this.status == TaskStatus.TODO.getKey()){
            this.status = TaskStatus.DOING.getKey();
        }else if(this.status == TaskStatus.DOING.getKey()){
            this.status = TaskStatus.REDO.getKey();
        }else if(this.status == TaskStatus.REDO.getKey()){
            //nothing
        }else{
            // This early return comes before the try block, so event_code and event_total_time in
            // the result are not updated on this path.
            LogUtil.e(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!",this.taskID,this.status));
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }

        // The do/while(false) lets each check leave with break; the finally block still runs on
        // every break, so event_code and the total time are recorded whichever step ended the run.
        do{
            LogUtil.i(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d Begin,Current status is %d ",this.taskID,this.status));
            LogUtil.i(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d Detail: \ntaskid=%d\n name=%s\n type=%s\n msg=%s",
                    this.taskID,this.taskID,this.name,this.type,this.data.toString()));

            try{
                // The count lives on the task object, so repeated REDO runs add up until
                // MAX_EXECUTE_COUNT is passed and the task is discarded.
                this.executeCount++;
                if(this.executeCount > ConfigConsts.MAX_EXECUTE_COUNT){
                    LogUtil.e(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d Discard: it has run %d times",this.taskID,this.executeCount));
                    this.status = TaskStatus.DISCARD.getKey();
                    this.errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                    break;
                }
                //check param
                if(!this.checkParamValid()){
                    // checkParamValid also writes defaults into data (bucket, method, maxFileNum,
                    // maxFileSize), so the Integer.valueOf calls below read values it has already
                    // normalized.
                    LogUtil.e(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d Failed: CheckParamValid fail",this.taskID));
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    break;
                }

                //check gdpr before transfer file
                TransceiverManager.getInstance().refreshNetworkInfo();
                // The raw logPath is checked here, before it is resolved against the external
                // files dir; a relative path passes this check and is then resolved below. An
                // IOException from the canonical path lookup reaches the catch block and gives
                // ERROR_TASK_FAIL_UNKNOWN.
                if(!checkFileGDPR(this.data.get("logPath"))){
                    LogUtil.e(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d Failed: checkFileGDPR fail",this.taskID));
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_PRIVATE_FILE.getKey();
                    break;
                }

                // These fields are set only after the path check passes, so a task rejected
                // earlier reports them as empty strings.
                this.result.put("filename",this.data.get("logPath"));
                this.result.put("client_path",this.data.get("logPath"));
                this.result.put("server_path",this.data.get("destName"));
                this.result.put("network_type",TransceiverManager.getInstance().netaccesstype);
                this.result.put("client_addr",TransceiverManager.getInstance().localIp4);


                //1 check logfile is exist
                String fullLogPath = this.data.get("logPath");
                // A path such as "logs/a.txt" becomes "<exFileDir>/logs/a.txt", while "/data/x" is
                // used as given and was already required to lie inside the external files dir.
                if (!fullLogPath.startsWith("/")) {
                    // relative paths are resolved against the external files dir
                    fullLogPath = TransceiverManager.getInstance().getExFileDir() + File.separator + this.data.get("logPath");
                }
                // Both a single file and a directory pass here; getFileListOrderByTimeDesc tells
                // them apart.
                if (!FileUtil.checkFileExsits(fullLogPath)) {
                    LogUtil.e(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Can not find log file:%s",this.taskID,fullLogPath));
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                    break;
                }

                //2 get file list which need upload
                int maxFileNum = Integer.valueOf(this.data.get("maxFileNum"));
                // Newest file first; a directory gives only its direct regular files, with no
                // recursion into subdirectories.
                ArrayList<UploadFileInfo> fileList = getFileListOrderByTimeDesc(fullLogPath);
                //test log
                for( final UploadFileInfo f : fileList) {
                    // Verbose listing of each candidate: parent, absolute path, mtime and length.
                    Log.v(TAG, String.format("%s %s %d %d",
                                    f.fileHandle.getParent(),
                                    f.fileHandle.getAbsolutePath(),
                                    f.fileHandle.lastModified(),
                                    f.fileHandle.length()));
                }

                // authCode is used only on the single-file path; the split path takes a code from
                // authCodes for each file.
                String authCode = this.data.get("authCode");
                String destName = this.data.get("destName");
                // This can happen when the path is a directory with no regular files, or when
                // listFiles returns null.
                if(fileList.size() == 0){
                    LogUtil.e(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Get src filelist is empty: %s",this.taskID,String.valueOf(fileList.size())));
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getKey();
                    break;
                }

                //add new task here if there are more than one file to upload
                if(fileList.size() > 1) {
                    //check new task param is ok
                    String[] authCodeArrays = this.data.get("authCodes").split(";;");
                    // Index 0 of the split is skipped and codes 1..maxFileNum are used, so at
                    // least maxFileNum+1 pieces are required. Example: "a;;b;;c;;d" gives 4
                    // pieces, which allows maxFileNum up to 3, with b, c and d going to the new
                    // tasks. String.split drops trailing empty pieces, so "a;;b;;" counts as 2.
                    if(authCodeArrays.length-1 < maxFileNum ){
                        LogUtil.e(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d Failed: maxFileNum=%d,authcode.size=%d"
                                ,this.taskID,maxFileNum,authCodeArrays.length));
                        this.status = TaskStatus.FAILED.getKey();
                        this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                        break;
                    }
                    // At most maxFileNum of the newest files get their own task; older files
                    // beyond that limit are not queued.
                    for(int i=0;i<fileList.size() && i<maxFileNum;i++)
                    {
                        // Example: destName "log.zip" with two files gives "log.zip_1" with code
                        // authCodeArrays[1] and "log.zip_2" with authCodeArrays[2].
                        String newAuthCode = authCodeArrays[i+1];
                        // The suffix makes each zip name unique inside the enqtask folder.
                        String newDestName = String.format("%s_%d",destName,i+1);
                        String newLogPath = fileList.get(i).fileHandle.getPath();
                        HashMap<String, String> newMsg = new HashMap<String, String>();
                        newMsg.putAll(this.data);
                        newMsg.put("authCode",newAuthCode);
                        newMsg.put("destName",newDestName);
                        newMsg.put("logPath",newLogPath);
                        //add task here with parameters which have single task type
                        TransceiverManager.getInstance().addTaskList(-1,new TransferFileTask(this.name,this.taskID,"log",newMsg));
                        // Each new task reuses this task's name and taskID, is typed "log", and
                        // has a logPath that points at one file, so when it runs it takes the
                        // single-file path below. It is added to the task list with -1 as the
                        // first argument.
                        LogUtil.e(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d add task: logPath=%s,destName=%s",this.taskID,newLogPath,newDestName));
                    }

                    // The parent only hands the files off, so it reports DONE and SUCCESS even
                    // though nothing has been uploaded yet.
                    this.status = TaskStatus.DONE.getKey();
                    this.errorCode = ErrorCode.SUCCESS.getKey();
                    break;
                }

                //3 get file size which need upload
                long fileSize = getFileSize(fileList,maxFileNum);
                // Only the single-file path reaches here, so fileSize is that one file's length in
                // bytes.
                this.result.put("filesize",String.valueOf(fileSize));
                // maxFileSize is compared directly with the byte count; a zero-length file also
                // fails, because checkFileSize rejects zero.
                if(!checkFileSize(fileSize,Integer.valueOf(this.data.get("maxFileSize")))){
                    LogUtil.e(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Src filesize is not ok: %s",this.taskID,String.valueOf(fileSize)));
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                    break;
                }
                //4 compress zip file
                String externalFolder = TransceiverManager.getInstance().getExFileDir();
                // Without an external files dir there is no place to write the zip, so this is
                // reported as an IO error.
                if(externalFolder == null || externalFolder.length() == 0){
                    LogUtil.e(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Src filesize is not ok: %s",this.taskID,String.valueOf(fileSize)));
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                    break;
                }
                // The folder becomes "<exFileDir>/enqtask/" whether or not exFileDir already ends
                // with a slash. The result of mkdirs is not checked; a folder that can't be
                // created shows up later as a compress error.
                String  zipfileFolder = externalFolder;
                if(!zipfileFolder.endsWith("/")){
                    zipfileFolder = String.format("%s/enqtask/",zipfileFolder);
                }else{
                    zipfileFolder = String.format("%senqtask/",zipfileFolder);
                }
                File fileFolder = new File(zipfileFolder);
                if (!fileFolder.exists()) {
                    fileFolder.mkdirs();
                }
                // destName comes from the request, so it may contain separators or "..".
                String zipfile = String.format("%s%s",zipfileFolder,destName);
                // The canonical check catches a destName such as "../x", which would put the zip
                // outside the enqtask folder, and it also rejects a name that resolves to the
                // folder itself.
                if(!isInsideFolder(fileFolder, new File(zipfile))){
                    LogUtil.e(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d Failed: zip file %s is outside %s",this.taskID,zipfile,zipfileFolder));
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    break;
                }
                // compressFile returns an ErrorCode key directly, so on failure errorCode already
                // holds NO_FILE or IO.
                this.errorCode = compressFile(fileList,zipfile,maxFileNum);
                // This timestamp starts the upload_time measurement, so compress time is left out
                // of it.
                long compressFileEndTime = System.currentTimeMillis();
                if(this.errorCode != ErrorCode.SUCCESS.getKey()){
                    LogUtil.e(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Compress zip file %s",this.taskID,zipfile));
                    this.status = TaskStatus.FAILED.getKey();
                    break;
                }


                //5 check file exist
                if (!FileUtil.checkFileExsits(zipfile)) {
                    // Covers the case where the stream was opened but nothing ended up at the zip
                    // path.
                    LogUtil.e(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d Failed: Can not find zip file %s",this.taskID,zipfile));
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_SYSTEM_COMPRESS.getKey();
                    break;
                }

                //check file size of compress file
                File zipfilehandle = new File(zipfile);
                // The zip is checked against the fixed FILE_COMPRESS_MAXSIZE limit rather than the
                // per-request maxFileSize.
                long zipfileSize = zipfilehandle.length();
                if(!checkFileSize(zipfileSize,ConfigConsts.FILE_COMPRESS_MAXSIZE)){
                    LogUtil.e(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d Failed: compressed filesize is not ok: %d",this.taskID,zipfileSize));
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                    break;
                }

                //6 upload to cos
                String method = this.data.get("method");
                // checkParamValid already defaults an empty method to "tdm-binary"; this line
                // covers a null value as well.
                if(method == null) method = "tdm-binary";
                // This sets the same errorCode field as this.errorCode, so the upload result
                // becomes event_code in the finally block.
                errorCode = ReportBase.getInstance().upload2Tdm(zipfile, destName, this.data.get("url"),authCode,method);
                long uploadEndTime = System.currentTimeMillis();
                // Example: compress ending at 1000 ms and upload ending at 1800 ms records
                // upload_time "800".
                this.result.put("upload_time",String.valueOf(uploadEndTime-compressFileEndTime));
                // A zip written under enqtask is not deleted by this method on any outcome.
                if(errorCode == ErrorCode.SUCCESS.getKey() ){
                    this.status = TaskStatus.DONE.getKey();
                }else if(errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()){
                    // A null response gets REDO, which reportResult skips, so the task can be run
                    // again; the executeCount cap ends retries after MAX_EXECUTE_COUNT runs.
                    this.status = TaskStatus.REDO.getKey();//should set REDO
                    LogUtil.e(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d Fail:response is null(timeout) " ,this.taskID));
                }else {
                    this.status = TaskStatus.FAILED.getKey();
                    LogUtil.e(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d Faild:remote cos server error(reporter invalid/auth fail/parse fail) " ,this.taskID));
                }
            }catch (Exception e){
                // Any runtime error, including a NumberFormatException from Integer.valueOf or a
                // missing authCodes entry, ends the task as FAILED with ERROR_TASK_FAIL_UNKNOWN.
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                LogUtil.i(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d Fail:\n%s",this.taskID,e.toString()));
            }finally {
                LogUtil.i(TAG,String.format("[TransferFileTask.executeTask] Taskid=%d End ",this.taskID));
                // Runs after every break as well, so the result always carries the last errorCode
                // and the elapsed time since executeTask began.
                this.result.put("event_code",String.valueOf(this.errorCode));
                endTime = System.currentTimeMillis();
                this.result.put("event_total_time",String.valueOf(endTime-startTime));
            }
        }while (false);

        // The result is left in status, errorCode and result for reportResult to read.
        return;
    }

    @Override
    public boolean checkParamValid(){
        // isOK stays false until every required key has passed, and each failure leaves through
        // break.
        boolean isOK = false;

        do{
            if(this.data == null) break;

            if(!this.data.containsKey("type")) break;

            // logPath, authCode, authCodes, url and destName must each be present and non-empty;
            // "type" only needs to be present as a key.
            isOK = false;
            if(this.data.containsKey("logPath")
                    && this.data.get("logPath") != null
                    && this.data.get("logPath").length()>=1)isOK = true;
            if(!isOK) break;

            isOK = false;
            if(this.data.containsKey("authCode")
                    && this.data.get("authCode") != null
                    && this.data.get("authCode").length()>=1)isOK = true;
            if(!isOK) break;

            isOK = false;
            if(this.data.containsKey("authCodes")
                    && this.data.get("authCodes") != null
                    && this.data.get("authCodes").length()>=1)isOK = true;
            if(!isOK) break;

            isOK = false;
            if(this.data.containsKey("url")
                    && this.data.get("url") != null
                    && this.data.get("url").length()>=1)isOK = true;
            if(!isOK) break;

            isOK = false;
            if(this.data.containsKey("destName")
                    && this.data.get("destName") != null
                    && this.data.get("destName").length()>=1)isOK = true;
            if(!isOK) break;

            // Optional keys are filled with defaults in data itself, so later reads in executeTask
            // and in the subtasks copied from data see the defaults.
            if(!this.data.containsKey("bucket")
                    || this.data.get("bucket") == null
                    || this.data.get("bucket").length()<1){
                this.data.put("bucket", ConfigConsts.COS_DEFAULT_BUCKET);
            }
            if(!this.data.containsKey("method")
                    || this.data.get("method") == null
                    || this.data.get("method").length()<1){
                this.data.put("method", "tdm-binary");
            }

            try{
                // A missing key makes Integer.valueOf(null) throw a NumberFormatException, which
                // falls to the catch and the default. Example: "0" or any value above
                // FILE_DEFAUT_MAXNUM is replaced by FILE_DEFAUT_MAXNUM.
                int maxFileNum = Integer.valueOf(this.data.get("maxFileNum"));
                if(maxFileNum< 1 || maxFileNum>ConfigConsts.FILE_DEFAUT_MAXNUM){
                    this.data.put("maxFileNum",String.valueOf(ConfigConsts.FILE_DEFAUT_MAXNUM));
                }
            }catch(Exception e){
                // Non-numeric and missing values are treated the same as out-of-range ones.
                this.data.put("maxFileNum",String.valueOf(ConfigConsts.FILE_DEFAUT_MAXNUM));
            }
            try{
                int maxFileSize = Integer.valueOf(this.data.get("maxFileSize"));
                if(maxFileSize< 1 || maxFileSize>ConfigConsts.FILE_DEFAUT_MAXSIZE){
                    this.data.put("maxFileSize",String.valueOf(ConfigConsts.FILE_DEFAUT_MAXSIZE));
                }
            }catch(Exception e){
                this.data.put("maxFileSize",String.valueOf(ConfigConsts.FILE_DEFAUT_MAXSIZE));
            }

            isOK = true;
        }while (false);

        return isOK;
    }

    @Override
    public void reportResult(){
        // Only the terminal statuses DONE, FAILED and DISCARD get past this method's guard to the
        // report.
        LogUtil.i(TAG,"report status="+this.status);

        // Tasks that are still pending, waiting for a retry, or already reported are left alone,
        // so calling this twice never sends a second report.
        if(this.status == TaskStatus.UPLOAD.getKey()
                || this.status == TaskStatus.REDO.getKey()
                || this.status == TaskStatus.DOING.getKey()
                || this.status == TaskStatus.TODO.getKey())
        {
            return;
        }

        // this.type picks the report kind: subtasks created in executeTask are typed "log", while
        // the parent keeps the type it was built with.
        ReportBase.getInstance().report2Tdm(this.type,this.result);
        // UPLOAD marks the result as sent, so the guard above skips any later call.
        this.status = TaskStatus.UPLOAD.getKey();
    }

    /**
     * Pairs a file with its modification time, read once when the object is built, so sorting uses
     * fixed keys even if the file changes during the sort.
     */
    private static class UploadFileInfo implements Comparable<UploadFileInfo>{
        private File fileHandle;
        private long modifyTime;
        private UploadFileInfo(File fileHandle){
            this.fileHandle = fileHandle;
            // For a file that is missing or unreadable, File.lastModified returns 0, which sorts
            // it as the oldest.
            this.modifyTime = fileHandle.lastModified();
        }

        @Override
        public int compareTo(UploadFileInfo o) {
            // orders by modification time, oldest first
            return Long.compare(modifyTime, o.modifyTime);
        }
    }
    /**
     * Sums the byte lengths of the first maxFileNum entries, the newest ones, which are the same
     * files compressFile will zip.
     */
    private long getFileSize(ArrayList<UploadFileInfo> fileList,int maxFileNum) {
        long fileSize = 0;
        // An out-of-range limit gives 0, which checkFileSize then rejects.
        if(maxFileNum< 1 || maxFileNum>ConfigConsts.FILE_DEFAUT_MAXNUM)return fileSize;
        int num = 0;
        for (final UploadFileInfo f : fileList) {
            if (num >= maxFileNum) {
                break;
            }
            fileSize += f.fileHandle.length();
            num++;
        }
        return fileSize;
    }
    /**
     * Returns true only when file resolves to a path strictly below folder; canonical paths
     * resolve "..", "." and symbolic links before the prefix test.
     */
    private boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator keeps "/x/enqtask2/a" from counting as inside "/x/enqtask".
        if(!base.endsWith(File.separator)) base = base + File.separator;
        // The length test rejects the folder itself. Example: base "/x/enqtask/" against target
        // "/x/enqtask/log.zip" is true, while target "/x/enqtask" fails startsWith.
        return target.startsWith(base) && target.length() > base.length();
    }
    /**
     * Accepts sizes from 1 up to and including maxFileSize. Example: with a limit of 100, 100
     * passes and 101 fails.
     */
    private boolean checkFileSize(long fileSize, long maxFileSize){
        if(maxFileSize < fileSize) return  false;
        // An empty file or empty zip is treated as a failure, not as an empty upload.
        if(fileSize == 0) return false;
        return  true;
    }
    /**
     * Writes the first maxFileNum files of the list into one zip at filePath and returns an
     * ErrorCode key.
     */
    private int compressFile(ArrayList<UploadFileInfo> fileList,String filePath,int maxFileNum){
        int ret = ErrorCode.SUCCESS.getKey();

        File f = new File(filePath);
        ZipOutputStream  zos = null;
        FileInputStream fis = null;
        try {
             // FileOutputStream replaces any existing file with the same destName in the enqtask
             // folder.
             zos = new ZipOutputStream(new FileOutputStream(f));
            int fileNum = 0;
            for (final UploadFileInfo file : fileList) {
                fis = new FileInputStream(file.fileHandle);
                // Entries are named by file name only, with no directory part.
                zos.putNextEntry(new ZipEntry(file.fileHandle.getName()));
                int len;
                byte[] buffer = new byte[1024];
                while ((len = fis.read(buffer)) != -1) {
                    zos.write(buffer, 0, len);
                }
                fis.close();
                fileNum++;
                // The check runs after each entry is written, so maxFileNum must be at least 1 for
                // this count to stop the loop.
                if (fileNum >= maxFileNum) {
                    break;
                }
            }


            zos.close();
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // map a vanished source file, or an unwritable zip path, to ERROR_SYSTEM_NO_FILE
            // instead of ERROR_SYSTEM_IO.
            ret = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
        } catch (IOException e) {
            ret = ErrorCode.ERROR_SYSTEM_IO.getKey();
        }finally {
            try {
                // Close errors here are only printed; ret is not changed by them.
                if(zos != null)zos.close();
                if(fis != null)fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }
    /**
     * Returns an empty list when the path doesn't exist.
     */
    private ArrayList<UploadFileInfo> getFileListOrderByTimeDesc(String filePath){
        ArrayList<UploadFileInfo> fileList = new ArrayList<UploadFileInfo>();

        if(!FileUtil.checkFileExsits(filePath))return fileList;
        File f = new File(filePath);

        // A path that is neither a regular file nor a directory, such as a special file, gives an
        // empty list.
        if(f.isFile()){
            fileList.add(new UploadFileInfo(f));
        }else if(f.isDirectory()){
            // listFiles returns null when the directory can't be read, which is treated as empty.
            File dirList[] = f.listFiles();
            if(null==dirList)return fileList;
            for(File deliverFile: dirList){
                if(deliverFile.isFile()) {
                    fileList.add(new UploadFileInfo(deliverFile));
                }
            }
        }
        //sort in modify time
        Collections.sort(fileList);
        //reverse
        Collections.reverse(fileList);
        // The list is sorted oldest first and then reversed, so index 0 is the most recently
        // modified file. Files with equal times come out in the reverse of their listing order.
        return fileList;
    }

    /**
     * Returns true when the path may be uploaded and false when it counts as private. It is given
     * the raw logPath before relative paths are resolved.
     */
    private boolean checkFileGDPR(String fullLogPath) throws IOException {
        boolean isPrivateFile = true;

        String appFilePath = TransceiverManager.getInstance().getExFileDir();
        String packageName = TransceiverManager.getInstance().getGamePackageName();

        do{
            isPrivateFile = true;
            // Without a known external files dir or package name, every path is refused.
            if(appFilePath == null || appFilePath.length()==0)break;
            if(packageName == null || packageName.length()==0)break;

            // Any ".." anywhere in the string is refused, including a file name such as "a..log".
            if(fullLogPath.contains(".."))break;//".." is not allowed

            if(!fullLogPath.startsWith("/")){
                //not startwith "/" is safe
            }else{
                // Absolute paths must resolve strictly inside the external files dir, using the
                // same canonical test as the zip path.
                if(isInsideFolder(new File(appFilePath), new File(fullLogPath))){
                    //absolute path must lie inside the app's files dir
                }else{
                    break;
                }
            }

            // Reached only when every check above has passed.
            isPrivateFile = false;
        }while(false);

        // Inverted so that callers get true for an allowed path.
        return !isPrivateFile ;
    }




}
