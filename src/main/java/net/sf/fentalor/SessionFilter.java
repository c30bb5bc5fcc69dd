/*
 * Callbacks that SessionFilterChain runs on each filter for session lifecycle, packet and
 * decoded-object events. Every method except exceptionCaught may throw, and the chain then passes
 * that exception to exceptionCaught.
 */
package net.sf.fentalor;

public interface SessionFilter {

	void sessionStarted(SessionFilterChain filterChain) throws Exception;

	void sessionClosed(SessionFilterChain filterChain) throws Exception;

	void sessionTimeout(SessionFilterChain filterChain) throws Exception;

	void packetReceived(SessionFilterChain filterChain, Packet packet) throws Exception;

	void packetSend(SessionFilterChain filterChain, Packet packet) throws Exception;

	/**
	 * Gets what the session's PacketDecoder made of a received packet.
	 */
	void objectReceived(SessionFilterChain filterChain, Object obj) throws Exception;

	void exceptionCaught(SessionFilterChain filterChain, Throwable cause);
}
