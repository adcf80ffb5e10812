/*
 * Checked subtype of YTSafeException adding no state; catching the base type catches it too, and
 * each constructor only forwards message and cause.
 */
package com.brinevik.safe.exception;

public class YTSignatureException extends YTSafeException {

	public YTSignatureException() {
		super();
	}

	public YTSignatureException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public YTSignatureException(String detailMessage) {
		super(detailMessage);
	}

	public YTSignatureException(Throwable throwable) {
		super(throwable);
	}

	private static final long serialVersionUID = 1L;

}
