/*
 * Uploads files to and downloads objects from an OSS bucket, getting each request signature from
 * the app's API server. init builds the client with a custom signer. For every request the signer
 * fetches a token using either the user uuid or the device id plus test number, depending on which
 * setter ran last, and passes along the operationType that each transfer method sets before it
 * starts. A batch upload is a chain: setFileUploads supplies three files, uploadFiles resets the
 * counters, and uploadNext starts each put from the previous put's success callback while
 * reporting combined progress. downloadFile resumes from a byte count stored by DownloadManager
 * and writes into the target file at that offset.
 */
package com.telvolin.mtsonline;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.Range;
import com.telvolin.mtsonline.database.DownloadManager;
import com.telvolin.mtsonline.model.FormFile;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.util.ConsoleLog;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;

public class OssTransferManager {

    String endpoint;
    String bucketName;
    String remotePathPrefix;

    //Credential
    boolean useDeviceCredentials;
    //用户身份
    String uuid;

    //获取Token
    String deviceId;
    String testNumber;

    //上传队列
    List<FormFile> pendingFiles;
    /**
     * Index into pendingFiles of the file being uploaded; it only advances in a put's success
     * callback.
     */
    int currentIndex = 0;
    /**
     * Sum of the sizes of files whose progress has reached curr == total; the current file's curr
     * is added to it to report combined batch progress.
     */
    long uploadedBytes = 0;
    /**
     * Sum of the three pending file sizes, set in uploadFiles and reported as the denominator of
     * every batch progress event.
     */
    long totalBytes = 0;
    /**
     * Object key of the last file counted into uploadedBytes, so a repeated final progress event
     * for the same key doesn't add its size twice; cleared at the start of each batch.
     */
    String lastFinishedPath = "";

    //used by the credential provider
    int operationType;
    /**
     * Passed to OSSClient in init and to DownloadManager.getInstance, so it must be set before
     * init or downloadFile.
     */
    Context context;

    OSS ossClient;
    /**
     * Holds only the most recent put, which is what cancel() stops; downloads are never stored
     * here.
     */
    OSSAsyncTask<PutObjectResult> currentTask;
    OSSCredentialProvider credentialProvider;

    static OssTransferManager instance;
    /**
     * Creates the shared instance lazily on first call; the constructor is public, so separate
     * instances can still be made.
     */
    public static OssTransferManager getInstance(){
        if(instance==null){
            instance = new OssTransferManager();
        }
        return instance;
    }

    static final String logTag = OssTransferManager.class.getSimpleName();

    public OssTransferManager(){
        // Device credentials are the default until setUuid switches the signer to user mode.
        useDeviceCredentials = true;
        OSSLog.enableLog();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void init(String endpoint,String bucketName,String remotePathPrefix){
        this.endpoint = endpoint;
        this.bucketName = bucketName;

        // 15 s connection and socket timeouts, at most 5 concurrent requests and 2 retries per
        // failed request.
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15000);
        conf.setSocketTimeout(15000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);

        // The SDK calls signContent with the string to sign; the result is the "OSSToken" field of
        // the server reply, or null when the reply isn't successful or the call throws, which is
        // logged.
        credentialProvider = new OSSCustomSignerCredentialProvider() {
            @Override
            public String signContent(String content) {
                ApiClient apiCli = new ApiClient();
                try{
                    ApiResult result = null;
                    // Mode and operationType are read at signing time, not at init, so later
                    // setter calls or a new transfer change what the next request sends.
                    if(!useDeviceCredentials){
                        result = apiCli.getOssToken(uuid, content, operationType);
                    }else{
                        result = apiCli.getOssTokenForDevice(deviceId,testNumber, content, operationType);
                    }

                    if (result.isSuccess()) {
                        return result.getData().getString("OSSToken");
                    }
                }catch(Exception ex){
                    FileLog.logException(logTag, ex);
                }

                return null;
            }
        };

        // Built with the stored context, so setContext has to come first.
        ossClient = new OSSClient(context,
                endpoint, credentialProvider, conf);

        this.remotePathPrefix = remotePathPrefix;
    }

    public void setUuid(String uuid){
        this.useDeviceCredentials = false;
        this.uuid = uuid;
    }

    public void setDeviceCredentials(String deviceId, String testNumber){
        this.useDeviceCredentials = true;
        this.deviceId = deviceId;
        this.testNumber = testNumber;
    }

    public void uploadFiles(final UploadListener saveCallback){
        try{
            this.operationType = 4;
            // A batch must hold exactly three files; a null or other-sized list is reported
            // through onFailure with the key "upload".
            if(pendingFiles==null || pendingFiles.size()!=3){
                throw new Exception();
            }

            currentIndex = 0;
            uploadedBytes = 0;
            lastFinishedPath = "";
            // Example: sizes 100, 200 and 50 give a totalBytes of 350.
            totalBytes = pendingFiles.get(0).getSize()+pendingFiles.get(1).getSize()+pendingFiles.get(2).getSize();
            uploadNext(saveCallback);
        }catch (Exception ex){
            saveCallback.onFailure("upload",ex);
            FileLog.logException(logTag, ex);
        }
    }

    private void uploadNext(final UploadListener saveCallback){
        this.operationType = 4;
        try{
            String fullpath = pendingFiles.get(currentIndex).getPath();
            String fileName = pendingFiles.get(currentIndex).getFileName();
            // The object key is remotePathPrefix followed by the file name; the local path
            // supplies the bytes.
            PutObjectRequest put = new PutObjectRequest(bucketName, remotePathPrefix + fileName, fullpath);
            String type = "application/x-zip-compressed";
            // Any name containing ".json" anywhere, such as "a.json.zip", is sent as text/json;
            // everything else is sent as a zip.
            if (fileName.indexOf(".json") != -1) {
                type = "text/json";
            }

            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType(type);
            // If the MD5 can't be computed, the error is only printed and the put goes ahead
            // without a Content-MD5 header.
            try {
                metadata.setContentMD5(BinaryUtil.calculateBase64Md5(fullpath));
            } catch (IOException e) {
                e.printStackTrace();
            }
            put.setMetadata(metadata);
            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {

                @Override
                public void onProgress(PutObjectRequest req, long curr, long total) {

                    String objectKey = req.getObjectKey();

                    if (saveCallback != null) {
                        long payload = 0;
                        // Example with files of 100 and 200 bytes: the first file's final event
                        // (100/100) sets uploadedBytes to 100 and reports 100; a later 50/200
                        // event for the second file reports 150; a repeated 100/100 for the first
                        // key reports 100 again.
                        if (curr == total && !lastFinishedPath.equals(objectKey)) {
                            lastFinishedPath = objectKey;
                            payload = uploadedBytes + total;
                            uploadedBytes = payload;

                        } else if (curr == total && lastFinishedPath.equals(objectKey)) {
                            payload = uploadedBytes;
                        } else {
                            payload = uploadedBytes + curr;
                        }
                        saveCallback.onProgress(req.getObjectKey(), payload, totalBytes);
                    }
                }
            });

            currentTask = ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onFailure(PutObjectRequest req, ClientException clientEx, ServiceException serviceEx) {
                    ConsoleLog.logThrowable(logTag, clientEx);
                    ConsoleLog.logThrowable(logTag, serviceEx);
                    if (saveCallback != null) {
                        // A failure ends the chain, so later files in the batch aren't attempted;
                        // the client exception is preferred when both are present.
                        saveCallback.onFailure(req.getObjectKey(), clientEx!=null?clientEx:serviceEx);
                    }
                }

                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // The next upload starts only after this one succeeds, so files go one at a
                    // time in list order.
                    currentIndex+=1;
                    if (currentIndex < pendingFiles.size()) {
                        OssTransferManager.this.uploadNext(saveCallback);
                    } else {
                        if (saveCallback != null) {
                            // onComplete receives the last file's key and signals that the whole
                            // batch finished.
                            saveCallback.onComplete(request.getObjectKey());
                        }
                    }
                }
            });
        }catch(Exception ex){
            saveCallback.onFailure("upload",ex);
        }
    }

    /**
     * Single-file upload: fileName is used as the object key as given, without remotePathPrefix,
     * and progress is reported per file rather than against a batch total.
     */
    public void uploadFile(final String fullpath,String fileName,final UploadListener saveCallback) {
        this.operationType = 4;
        try{
            PutObjectRequest put = new PutObjectRequest(bucketName, fileName, fullpath);
            String type = "application/x-zip-compressed";
            if (fileName.indexOf(".json") != -1) {
                type = "text/json";
            }

            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType(type);
            try {
                metadata.setContentMD5(BinaryUtil.calculateBase64Md5(fullpath));
            } catch (IOException e) {
                e.printStackTrace();
            }
            put.setMetadata(metadata);
            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {

                @Override
                public void onProgress(PutObjectRequest req, long curr, long total) {
                    if (saveCallback != null) {
                        saveCallback.onProgress(req.getObjectKey(), curr, total);
                    }
                }
            });

            currentTask = ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onFailure(PutObjectRequest req, ClientException clientEx, ServiceException serviceEx) {
                    if (saveCallback != null) {
                        saveCallback.onFailure(req.getObjectKey(), clientEx!=null?clientEx:serviceEx);
                    }
                }

                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    if (saveCallback != null) {
                        saveCallback.onComplete(request.getObjectKey());
                    }
                }
            });
        }catch(Exception ex){
            saveCallback.onFailure(fileName,ex);
            FileLog.logException(logTag, ex);
        }
    }

    public void downloadFile(boolean app,final String filePath,String fileName,final UploadListener getFileCallback){
        // operationType is 2 when app is true, otherwise 1; the signer forwards it with the token
        // request.
        this.operationType = app?2:1;
        try{
            GetObjectRequest get = new GetObjectRequest(bucketName, fileName);
            // The resume offset is keyed by the name FileUtils derives from filePath, so two paths
            // with the same derived name share one stored length.
            final String downName = FileUtils.getFileName(filePath);
            final DownloadManager downloadDataHelper = DownloadManager.getInstance(context);
            final int downLen = downloadDataHelper.getDownloadLength(downName);
            // Requests bytes from the stored offset to the end; with 4096 bytes already saved, the
            // download continues from byte 4096.
            Range range = new Range(downLen, Range.INFINITE);
            get.setRange(range);
            // The returned task isn't kept, so cancel() doesn't stop a download.
            ossClient.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {

                @Override
                public void onSuccess(GetObjectRequest req, GetObjectResult result){
                    InputStream is = result.getObjectContent();
                    int len = -1;
                    byte[] buffer = new byte[2048];
                    RandomAccessFile randOut = null;
                    try {
                        DownloadManager downloadDataHelper = DownloadManager.getInstance(context);
                        randOut = new RandomAccessFile(filePath, "rw");
                        // Sizes the file to the already-saved part plus the remaining content,
                        // then writes from the old end of the saved data.
                        randOut.setLength(downLen + result.getContentLength());
                        // resume from the length already saved for this file
                        randOut.seek(downLen);
                        int totalLen = downLen;
                        while ((len = is.read(buffer)) != -1) {
                            randOut.write(buffer, 0, len);
                            totalLen += len;
                            // The length is saved after every 2048-byte chunk, so an interrupted
                            // download resumes at the last written offset.
                            downloadDataHelper.saveDownloadLength(downName, totalLen);
                            // Progress total is the full object size: resumed offset plus
                            // remaining content length.
                            getFileCallback.onProgress(req.getBucketName(), totalLen, downLen + result.getContentLength());
                        }

                        randOut.close();
                        is.close();
                        getFileCallback.onComplete(req.getObjectKey());
                    } catch (IOException e) {
                        // Any read or write error is reported through onFailure with the object
                        // key; the bytes written before the error stay counted in the stored
                        // length.
                        getFileCallback.onFailure(req.getObjectKey(),e);
                    }
                }

                @Override
                public void onFailure(GetObjectRequest req,
                              ClientException clientEx, ServiceException serviceEx) {
                    getFileCallback.onFailure(req.getObjectKey(), clientEx!=null?clientEx:serviceEx);
                }
            });
        }catch (Exception ex){
            getFileCallback.onFailure(fileName, ex);
            FileLog.logException(logTag, ex);
        }
    }

    /**
     * Stops the current put and forgets it; any exception from cancelling is swallowed.
     */
    public void cancel(){
        try{
            if (currentTask != null) {
                currentTask.cancel();
            }
            currentTask = null;
        }catch(Exception e){
            // ignored
        }

    }

    public void setFileUploads(List<FormFile> files) {
        // The list is kept as given and read later by index, so it needs three entries before
        // uploadFiles is called.
        this.pendingFiles = files;
    }
}
