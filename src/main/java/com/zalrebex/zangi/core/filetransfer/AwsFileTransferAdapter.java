/*
 * Connects the TransferService interface to the AWS S3 TransferUtility. Subclasses turn a request
 * into a key and a list of TransferItems, and this class starts, resumes, cancels and reports on
 * the S3 transfers. upload and download queue their work on a one-thread executor: it calls
 * fetchTransferInfo, then uploadFile or downloadFile starts each transfer, attaches a
 * FileTransferListener to its TransferObserver and records it in a map keyed by transfer id. That
 * map is the shared state. registerListener replaces an entry, the ProgressListener set in the
 * constructor removes one, and registerCallback reads it on a second one-thread executor to post
 * progress or completion to the main thread.
 */
package com.zalrebex.zangi.core.filetransfer;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.services.s3.AmazonS3Client;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.transfer.api.ProgressListener;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import com.zalrebex.zangi.core.transfer.api.TransferService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply only getTransferKey and fetchTransferInfo; threading and listener bookkeeping
 * stay here. V is the key type, and it appears only in uploadFile and downloadFile log lines.
 */
public abstract class AwsFileTransferAdapter<T, V> implements TransferService<T, V> {

    /**
     * Runs registerCallback lookups apart from the transfer queue, so a slow fetchTransferInfo
     * does not hold up progress queries.
     */
    private ExecutorService callbackExecutor;
    /**
     * Serialises upload and download requests: each queued request's fetchTransferInfo and
     * transfer starts finish before the next request begins.
     */
    private ExecutorService singleExecutor;
    private final Handler mainHandler;
    /**
     * Maps a transfer id to the FileTransferListener currently attached to it, with at most one
     * per id. It is a concurrent map because it is written from the transfer thread and the
     * ProgressListener, and read on the callback thread.
     */
    private final Map<Integer, FileTransferListener> transferListeners;
    private AmazonS3Client s3Client;
    private TransferUtility transferUtility;
    private ProgressListener listener;

    protected AwsFileTransferAdapter() {
        transferListeners = new ConcurrentHashMap<Integer, FileTransferListener>();
        mainHandler = new Handler(Looper.getMainLooper());
        // Core size 0, max 1 and an unbounded queue: ThreadPoolExecutor queues every task and
        // starts one worker only when none exists. Tasks therefore run strictly in order on at
        // most one thread, which exits after 100 ms idle.
        callbackExecutor = new ThreadPoolExecutor(0, 1,
                100L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread th = new Thread(r,"AWS CALLBACK ThreadExecutor");
                th.setPriority(Thread.NORM_PRIORITY);
                return th;
            }
        });
        // Same shape as callbackExecutor: at most one worker, created on demand and dropped after
        // 100 ms idle.
        singleExecutor = new ThreadPoolExecutor(0, 1,
                100L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread th = new Thread(r,"ZangiFileTransferServiceImpl SingleThreadExecutor Thread");
                th.setPriority(Thread.NORM_PRIORITY);
                return th;
            }
        });
        ClientConfiguration configuration = new ClientConfiguration();
        // Below API 18 the S3 client gets a single connection; newer devices allow three in
        // parallel.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            configuration.setMaxConnections(1);
        }else {
            configuration.setMaxConnections(3);
        }
        // Uses the SDK's predefined DynamoDB default retry policy; socket and connect timeouts are
        // 30000 ms, that is 30 seconds each.
        configuration.setRetryPolicy(PredefinedRetryPolicies.getDynamoDBDefaultRetryPolicy());
        configuration.setSocketTimeout(30000);
        configuration.setConnectionTimeout(30000);

        s3Client = new AmazonS3Client(new BasicAWSCredentials(com.zalrebex.zangi.core.util.AppConstants.KEY_PART_A,com.zalrebex.zangi.core.util.AppConstants.KEY_PART_B),configuration);
        // TransferUtility keeps transfer records and assigns them integer ids, which
        // getTransferById, resume and cancel below use to address transfers.
        transferUtility = new TransferUtility(s3Client, ZangiApplication.getContext());

        // Every FileTransferListener gets this listener; when onNotify is called with an id, that
        // id's map entry is detached from its observer and removed.
        setListener(new ProgressListener() {
            @Override
            public void onNotify(int id) {
                removeTransferListener(id);
            }
        });
    }

    private ProgressListener getListener() {
        return listener;
    }

    private void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    /**
     * this method is used when we want get AWS unic Id of message
     *
     * @param request {T} is message class
     * @return {V} unic Id of message
     */
    public abstract V getTransferKey(T request);


    /**
     * this method is used for getting file source key(bucket, key, JavaFile)
     *
     * @param request {T} is message class
     * @param isDownload {boolean}
     * @return List<TransferItem>
     */
    public abstract List<TransferItem> fetchTransferInfo(T request, boolean isDownload);

    /**
     * Returns UNKNOWN for negative ids and when no observer comes back; otherwise it returns the
     * observer's current state.
     */
    @Override
    public TransferState getState(int id) {
        TransferState transferState = TransferState.UNKNOWN;
        final TransferObserver observer = getTransferObserver(id);
        if (null != observer) {
            transferState = observer.getState();
        }
        return transferState;
    }

    /**
     * Negative ids return null without querying TransferUtility.
     */
    public TransferObserver getTransferObserver(int id) {
        TransferObserver transferObserver = null;
        if(id >= 0) {
            transferObserver = transferUtility.getTransferById(id);
        }
        return transferObserver;
    }

    /**
     * Returns at once, because the work runs on singleExecutor. A null item list aborts the
     * listener once. Each null entry aborts it again while the loop goes on with the other items,
     * so one listener can see several onAborted calls.
     */
    @Override
    public void upload(final T request, final TransferListener2 upListener) {
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<TransferItem> items = fetchTransferInfo(request, false);
                if(items != null) {
                    for (TransferItem item : items) {
                        if(item != null){
                            uploadFile(getTransferKey(request), item.getBucket(), item.getKey(), item.getFile(), upListener);
                        }else{
                            Logger.error(TAG," _FILE_TRANS_LOG_TAG_" + " upload().onError NULL FileTransferInfo"
                                    + " id = " + getTransferKey(request));
                            if(upListener != null){
                                upListener.onAborted();
                            }
                        }

                    }
                }else{
                    if(upListener != null){
                        upListener.onAborted();
                    }
                    Logger.error(TAG,"upload() Can not fetch Transfer info ");

                }


            }
        });
    }

    /**
     * A missing file is only logged: no transfer starts and upListener gets no callback. Otherwise
     * the listener is attached to the new observer, and registerListener replaces any earlier
     * entry for that id.
     */
    public void uploadFile(V id , String _bucket, String _key, File _file, TransferListener2 upListener) {
        if(!_file.exists()){
            Logger.error(TAG,"File to upload Not exist !!!!");
            return ;
        }

        Logger.debug(TAG," _FILE_TRANS_LOG_TAG_" + " upload() id = " + id + " _bucket = " + _bucket + " _key = " + _key + " _file.path = " + _file.getAbsolutePath());

        // The bucket check runs on the calling thread and finishes before the upload below starts.
        createBucketIfNotExistNow(_bucket);

        TransferObserver observer = transferUtility.upload(_bucket, _key, _file);

        // The final false is the delete flag that downloadFile passes as _shouldDelete; uploads
        // always pass false.
        FileTransferListener fileListener = new FileTransferListener(this,observer, upListener, getListener(), false);
        observer.setTransferListener(fileListener);

        registerListener(fileListener, observer.getId());
    }

    /**
     * Same flow as upload, with fetchTransferInfo in download mode. The item's skipped flag is
     * passed on as the delete flag.
     */
    @Override
    public void download(final T request, final TransferListener2 downListener) {
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<TransferItem> items = fetchTransferInfo(request, true);
                if(items != null) {
                    for (TransferItem item : items) {
                        if(item != null){
                            downloadFile(getTransferKey(request), item.getBucket(), item.getKey(), item.getFile(), item.isSkipped(), downListener);
                        }else{
                            Logger.error(TAG," _FILE_TRANS_LOG_TAG_" + " download().onError NULL FileTransferInfo"
                                    + " id = " + getTransferKey(request));
                            if(downListener != null){
                                downListener.onAborted();
                            }
                        }
                    }
                }else{
                    Logger.error(TAG,"download() Can not fetch Transfer info ");
                    if(downListener != null){
                        downListener.onAborted();
                    }
                }
            }
        });
    }

    /**
     * Makes sure the target exists first: missing parent directories are created, then an empty
     * file. An IOException ends the call with only a log line, so downListener receives nothing.
     */
    public void downloadFile(V id , String _bucket, String _key, File _file, boolean _shouldDelete, TransferListener2 downListener) {
        if(!_file.exists()){
            try {
                File parentFile = _file.getParentFile();
                if( !parentFile.exists()){
                    boolean isdir = parentFile.mkdirs();
                    Logger.error(TAG," _FILE_TRANS_LOG_TAG_" + " File to download ParentFile Not exist" + " but isdircreated = " + isdir);
                }
                boolean created = _file.createNewFile();
                Logger.error(TAG," _FILE_TRANS_LOG_TAG_" + " File to download Not exist" + " but created = " + created);

            } catch (IOException e) {
                Logger.error(TAG," _FILE_TRANS_LOG_TAG_" + " File to download Not exist !!!! IOException = " + e.toString());
                return ;
            }

        }

        Logger.debug(TAG," _FILE_TRANS_LOG_TAG_" + " download() id = " + id + " _bucket = " + _bucket + " _key = " + _key + " _file.path = " + _file.getAbsolutePath());


        TransferObserver observer = transferUtility.download(_bucket, _key, _file);
        FileTransferListener fileListener = new FileTransferListener(this,observer, downListener, getListener(), _shouldDelete);
        observer.setTransferListener(fileListener);
        registerListener(fileListener, observer.getId());
    }

    /**
     * Each call starts its own thread and returns at once; an AmazonClientException, including its
     * AmazonServiceException subclass, is only logged.
     */
    public void deleteS3Object(final String _bucketName, final String _key) {
        Thread myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug(TAG," _FILE_TRANS_LOG_TAG_" + " _DELETE_AFTER_DOWNLOAD_ deleteObject bucketName = " + _bucketName + " key = " + _key);
                    s3Client.deleteObject(_bucketName, _key);
                } catch (AmazonClientException ase) {
                    Logger.error(TAG," _FILE_TRANS_LOG_TAG_" + " _DELETE_AFTER_DOWNLOAD_" + " _deleteObject_  AmazonClientException = " + ase.toString());
                }
            }
        });
        myThread.start();
    }

    /**
     * Same check as createBucketIfNotExist, run on the calling thread. Failures appear only in the log.
     */
    private void createBucketIfNotExistNow(String _bucketName) {
        // Catching every Exception means a failed check or create never stops the upload that
        // follows it.
        try {
            if(!s3Client.doesBucketExist(_bucketName)) {
                s3Client.createBucket(_bucketName);
            }
        } catch (Exception ase) {
            Logger.error(TAG,"_createBucketIfNotExist_  AmazonClientException = " + ase.toString());
        }
    }

    /**
     * Returns before the check runs, so callers cannot rely on the bucket existing when the call
     * returns.
     */
    public void createBucketIfNotExist(final String _bucketName) {
        Thread myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(!s3Client.doesBucketExist(_bucketName)) {
                        s3Client.createBucket(_bucketName);
                    }
                } catch (Exception ase) {
                    Logger.error(TAG,"_createBucketIfNotExist_  AmazonClientException = " + ase.toString());
                }
            }
        });
        myThread.start();
    }

    /**
     * Negative ids give false without touching TransferUtility; otherwise the result is what
     * TransferUtility.cancel reports.
     */
    @Override
    public boolean cancel(int id) {
        boolean canceled = false;
        if(id >= 0) {
            canceled = transferUtility.cancel(id);
        } else {
            Logger.debug(TAG," _FILE_TRANS_LOG_TAG_" + " invalid transfer ID cancel().result = " + canceled);
        }
        Logger.debug(TAG," _FILE_TRANS_LOG_TAG_ " + " cancel().result = " + canceled);
        return canceled;
    }

    /**
     * subscribe is subscribeWithRetry with retry set to false; both go through resumeFromId.
     */
    @Override
    public void subscribe(final int id, final TransferListener2 observer) {
        resumeFromId(id, false, observer);
    }

    @Override
    public void subscribeWithRetry(int id, boolean retry, TransferListener2 observer) {
        resumeFromId(id, retry, observer);
    }

    /**
     * When resume yields an observer, it gets a new FileTransferListener with delete flag false,
     * which replaces any registered one. A negative id or a null observer is only logged, and the
     * caller's observer then receives nothing.
     */
    private void resumeFromId(int id, boolean retry, TransferListener2 observer) {
        TransferObserver transferObserver = null;

        if(id >= 0) {
            transferObserver = transferUtility.resume(id);
        }

        if(null != transferObserver){
            FileTransferListener fileListener = new FileTransferListener(this,transferObserver, observer, getListener(), false);
            transferObserver.setTransferListener(fileListener);
            registerListener(fileListener, transferObserver.getId());
        }else{
            Logger.error(TAG,"Can not Resume transferObserver = null for _id = " + id);
        }
    }

    /**
     * Replaces a listener already registered for the transfer id, detaching the old one from its observer.
     */
    private void registerListener(FileTransferListener _listener, int _transferId) {

        // Example: upload registers id 5, and later subscribe(5, ...) resumes it. The upload's
        // listener is then detached from its observer, and the resumed listener becomes the only
        // entry for 5.
        if(transferListeners.containsKey(_transferId)){
            Logger.info(TAG," _FILE_TRANS_LOG_TAG_" + " _removeOldTransferListener_ containsKey _transferId = " + _transferId);
            FileTransferListener _oldListener = transferListeners.get(_transferId);
            if(_oldListener != null) {
                TransferObserver ob = _oldListener.getObserver();
                if (ob != null) {
                    ob.cleanTransferListener();
                }
            }
            transferListeners.remove(_transferId);
        }else{
            Logger.debug(TAG," _FILE_TRANS_LOG_TAG_" + " _removeOldTransferListener_ NOT containsKey _transferId = " + _transferId);
        }
        transferListeners.put(_transferId, _listener);
    }

    /**
     * Called through the ProgressListener's onNotify. An id that is not in the map only writes a
     * debug log, so a second notification for the same id changes nothing.
     */
    private void removeTransferListener(int _id) {
        if(transferListeners.containsKey(_id)){
            FileTransferListener _listener = transferListeners.get(_id);
            if( _listener != null) {
                TransferObserver ob = _listener.getObserver();
                if (ob != null) {
                    ob.cleanTransferListener();
                    Logger.info(TAG," _FILE_TRANS_LOG_TAG_" + " _removeTransferListenerFromMap_ cleanTransferListener _transferId = " + _id);
                }
            } else {
                Logger.error(TAG," _FILE_TRANS_LOG_TAG_" + " _removeTransferListenerFromMap_ cleanTransferListener  transferObserver is NULL _transferId = " + _id);
            }
            transferListeners.remove(_id);
        }else{
            Logger.debug(TAG," _FILE_TRANS_LOG_TAG_" + " _removeTransferListenerFromMap_ NOT containsKey _transferId = " + _id);
        }
    }

    /**
     * Returns at once; the lookup runs on callbackExecutor and callbacks reach observer on the
     * main thread. With a registered listener, observer is handed to its addCallback and that
     * listener's TransferObserver is read. Otherwise an observer is fetched by id, and this method
     * then gives observer at most one callback.
     */
    @Override
    public void registerCallback(final int id, final TransferListener2 observer) {
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long currTime = System.currentTimeMillis();
                FileTransferListener _listener = transferListeners.get(id);
                TransferObserver awsObserver = null;
                if(_listener != null) {
                    awsObserver = _listener.getObserver();
                    _listener.addCallback(id,observer);
                    Logger.info(TAG," _FILE_TRANS_LOG_TAG_" + " _registerAwsCallback_ registerAwsCallback ");
                }else{
                    awsObserver = getTransferObserver(id);
                    Logger.debug(TAG," _FILE_TRANS_LOG_TAG_" + " _registerAwsCallback_ NOT containsKey ");
                }
                if (awsObserver != null) {
                    // percent is taken before the refresh, so a transfer still IN_PROGRESS after
                    // the refresh reports 100 through onProgress. The refresh re-reads the stored
                    // record, so the state switched on below is current.
                    final long percent = PhoneUtils.getPercentage(awsObserver.getBytesTransferred() , awsObserver.getBytesTotal());
                    if(percent == 100){
                        awsObserver.refresh();
                    }
                    // Only the in-progress and waiting states and COMPLETED post anything; FAILED,
                    // CANCELED, PAUSED and the other states leave observer without a callback.
                    switch (awsObserver.getState()) {
                        case IN_PROGRESS:
                        case WAITING:
                        case WAITING_FOR_NETWORK: {

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (observer != null) {
                                        observer.onProgress(id, percent);
                                    }
                                }
                            });

                            break;
                        }

                        case COMPLETED: {

                            // awsObserver is assigned more than once, so it is not effectively
                            // final and cannot be captured by the Runnable directly.
                            final TransferObserver finalAwsObserver = awsObserver;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (observer != null) {
                                        String filePath = finalAwsObserver.getAbsoluteFilePath();
                                        observer.onComplete(id, filePath);
                                    }
                                }
                            });
                        }
                    }
                }
                // Elapsed milliseconds of this lookup on the callback thread, written to the debug
                // log.
                long addTime = System.currentTimeMillis() - currTime;
                Logger.debug(TAG,"AWS_ADAPTER_DURATIO = " + addTime + "  registerAwsCallback ");
            }
        });
    }
}
