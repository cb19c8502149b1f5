/*
 * Declares a checked MMS exception subtype for header values, built with or without a message.
 */
package com.zalneren.android.mms;

public class InvalidHeaderValueException extends MmsException {
	private static final long serialVersionUID = -2053384496042052262L;

	public InvalidHeaderValueException() {
		super();
	}

	public InvalidHeaderValueException(String message) {
		super(message);
	}

}
