/*
 * Checked exception, with or without a detail message, adding nothing to Exception.
 */
package com.zalrebex.wispapp.extended.scrollview;

public class ScrollViewException extends Exception {

	public ScrollViewException() {
		super();
	}

	public ScrollViewException(String detailMessage) {
		super(detailMessage);
	}

}
