/*
 * Callback that reports progress as a percentage.
 */
package com.zalrebex.zangi.core.transfer.api;

public interface ProgressListener {
	public void onNotify(int percentage);
}
