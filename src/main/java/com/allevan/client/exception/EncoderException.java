/*
 * Checked exception for encoding failures, optionally carrying a message and cause.
 */
package com.allevan.client.exception;

public class EncoderException extends Exception {
	public EncoderException() {
	}

	public EncoderException(String errorMsg) {
		super(errorMsg);
	}

	public EncoderException(String errorMsg, Throwable ex) {
		super(errorMsg, ex);
	}
}
