/*
 * Checked subtype of YTSafeException adding no state; catching the base type catches it too, and
 * each constructor only forwards message and cause.
 */
package com.brinevik.safe.exception;

public class YTCipherException extends YTSafeException {

	public YTCipherException() {
		super();
	}

	public YTCipherException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public YTCipherException(String detailMessage) {
		super(detailMessage);
	}

	public YTCipherException(Throwable throwable) {
		super(throwable);
	}

	private static final long serialVersionUID = 1L;

}
