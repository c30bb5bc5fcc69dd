/*
 * Wraps a JDK charset. The private constructor makes UTF8 the only instance, and encode returns a
 * buffer positioned at 0 with its limit at the encoded length.
 */
package net.sf.fentalor.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class Charset {

	public static final Charset UTF8 = new Charset(StandardCharsets.UTF_8);

	private final java.nio.charset.Charset charset;

	private Charset(java.nio.charset.Charset charset) {
		this.charset = charset;
	}

	public ByteBuffer encode(String str) {
		return charset.encode(str);
	}
}
