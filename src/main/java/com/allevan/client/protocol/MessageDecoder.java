package com.allevan.client.protocol;

import net.sf.fentalor.PacketDecoder;

/**
 * Decodes received packets into a List of Message; the packet itself is returned while no
 * message is complete or when the interceptor took the data.
 */
public abstract class MessageDecoder implements PacketDecoder {

	protected DataDecodeInterceptor dataDecodeInterceptor;

	public void setDataDecodeInterceptor(DataDecodeInterceptor dataDecodeInterceptor) {
		this.dataDecodeInterceptor = dataDecodeInterceptor;
	}
}
