/*
 * Checked exception for decoding failures, optionally carrying a message and cause.
 */
package com.allevan.client.exception;

public class DecoderException extends Exception {
	public DecoderException() {
	}

	public DecoderException(String errorMsg) {
		super(errorMsg);
	}

	public DecoderException(String errorMsg, Throwable ex) {
		super(errorMsg, ex);
	}

}
