/*
 * Checked exception with four constructors: none, message, cause, or message and cause.
 */
package com.dc.bicenter.expression;

public class NotReadyException extends Exception {

	public NotReadyException() {
		super();
	}

	public NotReadyException(String msg) {
		super(msg);
	}

	public NotReadyException(Throwable cause) {
		super(cause);
	}

	public NotReadyException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
