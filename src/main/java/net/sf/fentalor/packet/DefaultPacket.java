/*
 * Pairs a content Buffer with a destination address. The byte-array constructor gives a buffer
 * that is ready to be read from its start.
 */
package net.sf.fentalor.packet;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

import net.sf.fentalor.Buffer;
import net.sf.fentalor.Packet;
import net.sf.fentalor.buffer.BufferFactory;

public class DefaultPacket implements Packet {

	private final Buffer content;

	private final SocketAddress address;

	public DefaultPacket(Buffer content, SocketAddress address) {
		this.content = content;
		this.address = address;
	}

	/**
	 * Copies the bytes into a new buffer.
	 */
	public DefaultPacket(byte[] content, SocketAddress address) {
		// After put, the position sits at content.length; flip moves the limit there and the
		// position back to 0, so a 5-byte array gives remaining() of 5.
		this(BufferFactory.allocate(content.length).put(ByteBuffer.wrap(content)).flip(), address);
	}

	public Buffer getContent() {
		return content;
	}

	public SocketAddress getAddress() {
		return address;
	}
}
