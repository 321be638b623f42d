/*
 * HSException subtype whose cause-only form reuses the cause's localized message.
 */
package com.telsalix.search.exception;

public class HSUnavailableException extends HSException {

	public HSUnavailableException(String message) { super(message); }

	public HSUnavailableException(Throwable cause) { super(cause.getLocalizedMessage(), cause); }
}
