package com.allevan.client.protocol;

public interface DataDecodeInterceptor {

	/**
	 * Sees each received chunk of raw data first; returns true when it took the data, so it is
	 * not decoded.
	 */
	boolean onIntercept(byte[] data);
}
