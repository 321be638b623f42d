// Stand-in for the Perforce client library: base exception.
package com.telsalix.p4java.exception;

public class P4JavaException extends Exception {
	public P4JavaException(String message) {
		super(message);
	}

	public P4JavaException(String message, Throwable cause) {
		super(message, cause);
	}
}
