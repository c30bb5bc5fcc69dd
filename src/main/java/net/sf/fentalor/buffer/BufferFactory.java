/*
 * Creates Buffers backed by a heap java.nio.ByteBuffer. The private HeapBuffer passes each call on
 * to that ByteBuffer and returns itself so that calls can be chained, as DefaultPacket does with
 * allocate, put and flip.
 */
package net.sf.fentalor.buffer;

import java.nio.ByteBuffer;

import net.sf.fentalor.Buffer;

public class BufferFactory {

	/**
	 * A heap buffer with position 0 and limit n.
	 */
	public static Buffer allocate(int n) {
		return new HeapBuffer(ByteBuffer.allocate(n));
	}

	private static class HeapBuffer implements Buffer {

		private final ByteBuffer content;

		HeapBuffer(ByteBuffer content) {
			this.content = content;
		}

		public int remaining() {
			return content.remaining();
		}

		public Buffer get(byte[] dst) {
			content.get(dst);
			return this;
		}

		public Buffer get(byte[] dst, int offset, int length) {
			content.get(dst, offset, length);
			return this;
		}

		/**
		 * Throws BufferOverflowException when src has more bytes remaining than this buffer has
		 * room for.
		 */
		public Buffer put(ByteBuffer src) {
			content.put(src);
			return this;
		}

		public Buffer flip() {
			content.flip();
			return this;
		}

		public Buffer limit(int newLimit) {
			content.limit(newLimit);
			return this;
		}

		/**
		 * Reading through the returned view leaves this buffer's remaining() unchanged.
		 */
		public ByteBuffer asByteBuffer() {
			return content.duplicate();
		}
	}
}
