/*
 * Contract for a transfer service over the AWS S3 transfer utility: start uploads or downloads of
 * T items, subscribe listeners to a transfer id, read its TransferState, and cancel it.
 */
package com.zalrebex.zangi.core.transfer.api;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.zalrebex.zangi.core.service.ServiceStatus;

public interface TransferService<T, V> extends ServiceStatus {
    String TAG = TransferService.class.getCanonicalName();
    TransferState getState(int id);
    void subscribe(int id, TransferListener2 listener);
    void subscribeWithRetry(int id, boolean isRetry, TransferListener2 listener);
    void upload(T item, TransferListener2 listener);
    void registerCallback(int id, TransferListener2 listener);
    void download(T item, TransferListener2 listener);
    boolean cancel(int id);
}
