package net.sf.fentalor;

import java.net.SocketAddress;

public interface Packet {

	Buffer getContent();

	/**
	 * The destination of a packet to send; null when the session has a fixed remote.
	 */
	SocketAddress getAddress();
}
