package com.zalrebex.zangi.core.transfer.api;

/**
 * Per-transfer callbacks; every call except onStart carries the transfer id it refers to.
 */
public interface TransferListener2 extends BaseTransferListener {
	/**
	 * Optional; listeners that do not track the start leave it out.
	 */
	default void onStart() {
	}

	void onCancelled(int id);
	void onProgress(int id, long current);
	void onResult(int id, Object result);
	void onComplete(int id, String key);
	void onError(int id);

	/**
	 * The transfer could not be set up, so there is no transfer id; by default an error without
	 * one.
	 */
	default void onAborted() {
		onError(-1);
	}

	/**
	 * Free storage ran short, so the transfer stopped; by default that counts as an error.
	 */
	default void onStorageFull(int id) {
		onError(id);
	}
}
