package com.dc.bicenter.expression;

import java.io.StringReader;

/**
 * The parser's input over a String; EELParser reads it through its Reader constructor.
 */
public class StringCharStream extends StringReader {

	/**
	 * Behaves exactly as StringReader; it adds no state of its own.
	 */
	public StringCharStream(String s) {
		super(s);
	}

}
