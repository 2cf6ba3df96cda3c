package com.dc.bicenter.expression;

/**
 * Checked exception for values that are not available yet.
 */
public class NotReadyException extends Exception {

	public NotReadyException() {
		super();
	}

	public NotReadyException(String arg0) {
		super(arg0);
	}

	public NotReadyException(Throwable arg0) {
		super(arg0);
	}

	public NotReadyException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

}
