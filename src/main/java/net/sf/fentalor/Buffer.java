package net.sf.fentalor;

import java.nio.ByteBuffer;

public interface Buffer {

	int remaining();

	Buffer get(byte[] dst);

	Buffer get(byte[] dst, int offset, int length);

	Buffer put(ByteBuffer src);

	Buffer flip();

	Buffer limit(int newLimit);

	/**
	 * A view sharing this buffer's content, with its own position and limit.
	 */
	ByteBuffer asByteBuffer();
}
