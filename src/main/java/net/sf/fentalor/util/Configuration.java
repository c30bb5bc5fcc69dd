package net.sf.fentalor.util;

/**
 * Socket buffer sizes, from the system properties fentalor.sendBufferSize and
 * fentalor.recvBufferSize; zero or negative (the default) keeps the platform default.
 */
public class Configuration {

	public static int getSendBufferSize() {
		return Integer.getInteger("fentalor.sendBufferSize", 0);
	}

	public static int getRecvBufferSize() {
		return Integer.getInteger("fentalor.recvBufferSize", 0);
	}
}
