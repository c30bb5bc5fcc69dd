/*
 * Passes one response from the thread that receives it to a thread blocked in waitForResponse,
 * using this object's monitor: handleResponse stores the message and wakes the waiter.
 */
package com.allevan.client.handler;

import com.allevan.client.exception.RequestTimeOutException;
import com.allevan.client.protocol.Message;

public class RspHandler {

	/**
	 * Set by handleResponse and never cleared, so later waits return the same message at once.
	 */
	private Message rsp = null;

	public synchronized boolean handleResponse(Message rsp) {
		this.rsp = rsp;
		notify();
		return true;
	}

	public synchronized Message waitForResponse(long timeout)
			throws RequestTimeOutException {
		// A response stored before the call is returned without waiting.
		if (this.rsp == null) {
			try {
				// -1 waits with no time limit; any other value is passed to wait as milliseconds.
				if (-1 == timeout) {
					wait();
				} else {
					wait(timeout);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Still null after the wait, whether it timed out or was interrupted, is reported as a
		// timeout.
		if (this.rsp == null) {
			System.out.println("");
			throw new RequestTimeOutException();
		}
		return this.rsp;
	}
}
