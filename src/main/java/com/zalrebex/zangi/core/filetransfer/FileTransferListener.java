/*
 * Bridges transfer-service events for one transfer to the app's listeners: each state, progress or
 * error event is first pushed synchronously to the weakly held callbacks registered through
 * addCallback, then queued on a private single-thread executor for the owning callback and the
 * completion handler. Because that executor runs tasks in submission order, the owner sees events
 * in the order they arrived. A COMPLETED, FAILED or storage-full event ends with
 * completionHandler.onNotify, and storage-full also asks the adapter to cancel the transfer. A
 * flag set by the first low-storage progress report silences all later progress for the instance.
 */
package com.zalrebex.zangi.core.filetransfer;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.zalrebex.zangi.core.transfer.api.ProgressListener;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class FileTransferListener implements TransferListener {

    private final static String logTag = FileTransferListener.class.getCanonicalName();

    private TransferListener2 callback;

    private AwsFileTransferAdapter infoSink;

    private TransferObserver observer;

    private boolean deleteRemoteOnComplete;

    private ProgressListener completionHandler;

    /**
     * Extra listeners keyed by owner; putting a second listener for the same owner replaces the
     * first, and a listener held only here can be collected, after which get() returns null and it
     * is skipped.
     */
    private final HashMap<Object, WeakReference<TransferListener2>> callbacks = new HashMap<>();

    /**
     * One worker thread, so queued owner notifications run one at a time, in the order they were
     * submitted, off the thread that reports the event.
     */
    private ExecutorService executor;

    /**
     * Set once when storage runs short and never cleared, so the whole instance stops reporting
     * progress after that.
     */
    private boolean storageFullNotified;

    FileTransferListener(AwsFileTransferAdapter infoSink,
                         TransferObserver observer,
                         TransferListener2 callback,
                         ProgressListener completionHandler,
                         boolean deleteRemoteOnComplete) {
        // Created before notifyCreated runs, since that call already queues a task on this
        // executor.
        executor = Executors.newSingleThreadExecutor();
        this.callback = callback;
        this.infoSink = infoSink;
        this.observer = observer;
        this.deleteRemoteOnComplete = deleteRemoteOnComplete;
        this.completionHandler = completionHandler;

        notifyCreated();
    }

    private void notifyCreated() {
        Logger.debug(logTag, " _FILE_TRANS_LOG_TAG_ onCreateId id = " + observer.getId());

        // The owner callback is reached from the executor thread, not from inside the constructor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    callback.onCancelled(observer.getId());
                }
            }
        });
    }

    @Override
    public void onStateChanged(final int id, TransferState newState) {
        Logger.debug(logTag, " _FILE_TRANS_LOG_TAG_ onStateChanged() transferState = " + newState.name() + " id = " + id);

        // Only COMPLETED and FAILED are acted on; every other state is logged above and otherwise
        // ignored.
        switch (newState) {
        case COMPLETED:

            // Registered listeners are told on the reporting thread before the owner's queued
            // notice runs, so they may hear of completion before the remote copy is deleted.
            for (WeakReference<TransferListener2> listener : callbacks.values()) {
                TransferListener2 c = listener.get();
                if (c != null) {
                    c.onComplete(id, observer.getAbsoluteFilePath());
                }
            }

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Downloads flagged for it drop the remote copy before the owner is
                    // notified.
                    if (deleteRemoteOnComplete) {
                        infoSink.deleteS3Object(
                                observer.getBucket(), observer.getKey());
                    }
                    if (null != callback) {
                        callback.onComplete(id, observer.getAbsoluteFilePath());
                    }
                    // completionHandler is called without a null check, so it must be supplied to
                    // the constructor.
                    completionHandler.onNotify(id);
                }
            });
            break;
        case FAILED:
            for (WeakReference<TransferListener2> listener : callbacks.values()) {
                TransferListener2 c = listener.get();
                if (c != null) {
                    c.onError(id);
                }
            }

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (null != callback) {
                        callback.onError(id);
                    }
                    completionHandler.onNotify(id);
                }
            });
            break;
        default:
            break;
        }
    }

    @Override
    public void onProgressChanged(final int id, long bytesCurrent, long bytesTotal) {
        // If free storage is below the bytes still to transfer, this branch replaces progress
        // reporting entirely, and it is taken only once per transfer.
        if (storageFullNotified) {
            return;
        }
        // Example: if getAvailableStorage reports 500 for a transfer with 1000 total and 400 done,
        // the 600 still to go exceed it and this branch is taken; a report of 700 would not take
        // it.
        if (PhoneUtils.getAvailableStorage() < bytesTotal - bytesCurrent) {
            storageFullNotified = true;

            Logger.error(logTag, " _FILE_TRANS_LOG_TAG_ onProgressChanged onLowMemory =  id = " + id);

            for (WeakReference<TransferListener2> listener : callbacks.values()) {
                TransferListener2 c = listener.get();
                if (c != null) {
                    c.onStorageFull(id);
                }
            }

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Cancellation is requested on the executor, after the registered listeners
                    // have already been told of the full storage.
                    infoSink.cancel(id);
                    if (null != callback) {
                        callback.onStorageFull(id);
                    }
                    completionHandler.onNotify(id);
                }
            });
        } else {
            // Computed once and captured, so the direct listeners and the queued owner notice
            // report the same value.
            final long progress = PhoneUtils.getPercentage(bytesCurrent, bytesTotal);

            for (WeakReference<TransferListener2> listener : callbacks.values()) {
                TransferListener2 c = listener.get();
                if (c != null) {
                    c.onProgress(id, progress);
                }
            }

            executor.execute(new Runnable() {
                @Override
                public void run() {

                    Logger.debug(logTag, " _FILE_TRANS_LOG_TAG_ onProgressChanged progress = " + progress + " id = " + id);

                    if (null != callback) {
                        callback.onProgress(id, progress);
                    }

                }
            });
        }
    }

    @Override
    public void onError(final int id, final Exception e) {
        Logger.error(logTag, " _FILE_TRANS_LOG_TAG_ onError() e = " + e.toString() + " id = " + id);

        // Here the owner's task is queued before the registered listeners are called directly, the
        // reverse of the other handlers, and no completionHandler notice is sent for errors.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                if (null != callback) {
                    callback.onResult(id, e);
                }
            }
        });
        for (WeakReference<TransferListener2> listener : callbacks.values()) {
            TransferListener2 c = listener.get();
            if (c != null) {
                c.onResult(id, e);
            }
        }
    }

    /**
     * Stores only a weak reference, so the caller must keep the listener reachable elsewhere for
     * it to go on receiving events.
     */
    void addCallback(Object owner, TransferListener2 listener) {
        callbacks.put(owner, new WeakReference<>(listener));
    }

    TransferObserver getObserver() {
        return observer;
    }

}
