/*
 * Checked exception for the service's own failures, with an optional cause.
 */
package com.telsalix.search.exception;

public class HSException extends Exception {

	public HSException(String message) { super(message); }

	public HSException(String message, Throwable cause) { super(message, cause); }
}
