// Stand-in for the Perforce client library: a command the server refused.
package com.telsalix.p4java.exception;

public class RequestException extends P4JavaException {
	public RequestException(String message) {
		super(message);
	}
}
