/*
 * Checked base exception for this package; its four constructors mirror Exception's and only
 * forward message and cause to it.
 */
package com.brinevik.safe.exception;

public class YTSafeException extends Exception {

	public YTSafeException() {
		super();
	}

	public YTSafeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public YTSafeException(String detailMessage) {
		super(detailMessage);
	}

	public YTSafeException(Throwable throwable) {
		super(throwable);
	}

	private static final long serialVersionUID = 1L;

}
