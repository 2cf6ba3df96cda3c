/*
 * Checked exception thrown when an expression function gets arguments it cannot use.
 */
package com.dc.bicenter.expression;

public class IllegalExpressionException extends Exception {

	private static final long serialVersionUID = -2907193825582767552L;

	public IllegalExpressionException() {
		super();
	}

	public IllegalExpressionException(String msg) {
		super(msg);
	}

}
