package net.sf.fentalor;

import java.net.SocketAddress;

/**
 * Listens on an address and hands each accepted session to its SessionAcceptorHandler.
 */
public interface SessionAcceptor {

	SessionType getSessionType();

	SocketAddress getListenAddress();

	void setListenAddress(SocketAddress address);

	int getListenPort();

	void setAcceptorHandler(SessionAcceptorHandler handler);

	int getAcceptedCount();

	boolean isStarted();

	void start();

	void close();
}
