/*
 * Every callback has an empty body and throws nothing. A filter built on it, like the tests'
 * anonymous filters, overrides only sessionTimeout, sessionClosed or exceptionCaught and never
 * breaks the chain's loop for the other events.
 */
package net.sf.fentalor;

/**
 * A SessionFilter that ignores every event; subclasses override the ones they need.
 */
public class SessionFilterAdapter implements SessionFilter {

	public void sessionStarted(SessionFilterChain filterChain) throws Exception {
	}

	public void sessionClosed(SessionFilterChain filterChain) throws Exception {
	}

	public void sessionTimeout(SessionFilterChain filterChain) throws Exception {
	}

	public void packetReceived(SessionFilterChain filterChain, Packet packet) throws Exception {
	}

	public void packetSend(SessionFilterChain filterChain, Packet packet) throws Exception {
	}

	public void objectReceived(SessionFilterChain filterChain, Object obj) throws Exception {
	}

	public void exceptionCaught(SessionFilterChain filterChain, Throwable cause) {
	}
}
