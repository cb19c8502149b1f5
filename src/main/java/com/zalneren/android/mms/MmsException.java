/*
 * Declares the base checked exception for MMS errors, optionally carrying a message.
 */
package com.zalneren.android.mms;

public class MmsException extends Exception {
	private static final long serialVersionUID = -7323249827281485390L;

	public MmsException() {
		super();
	}

	public MmsException(String message) {
		super(message);
	}

}
