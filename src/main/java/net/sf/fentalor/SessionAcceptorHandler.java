package net.sf.fentalor;

public interface SessionAcceptorHandler {

	/**
	 * Called for each accepted connection; the session is not started yet.
	 */
	void sessionAccepted(Session session);
}
