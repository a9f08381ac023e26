package com.zalrebex.zangi.core.transfer.api;

/**
 * Per-transfer callbacks; every call except onStart carries the transfer id it refers to.
 */
public interface TransferListener2 extends BaseTransferListener {
	void onStart();
	void onCancelled(int id);
	void onProgress(int id, long current);
	void onResult(int id, Object result);
	void onComplete(int id, String key);
	void onError(int id);
}
