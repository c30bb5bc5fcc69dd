/*
 * Shared state for acceptors: the listen address, the handler, and helpers a subclass calls while
 * accepting. These bind the server socket, apply Configuration's buffer sizes to each accepted
 * socket, and hand each new session to the handler.
 */
package net.sf.fentalor.session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

import net.sf.fentalor.Session;
import net.sf.fentalor.SessionAcceptor;
import net.sf.fentalor.SessionAcceptorHandler;
import net.sf.fentalor.util.Configuration;

public abstract class AbstractSessionAcceptor implements SessionAcceptor {

	private SocketAddress listenAddress;

	/**
	 * volatile, so a handler set on one thread is seen by sessionAccepted on another.
	 */
	private volatile SessionAcceptorHandler acceptorHandler;

	public SocketAddress getListenAddress() {
		return listenAddress;
	}

	public void setListenAddress(SocketAddress address) {
		this.listenAddress = address;
	}

	public int getListenPort() {
		// In this code the result is the configured port, not a bound one: 0 when the address is
		// null or not an InetSocketAddress, and also 0 for an address given with port 0.
		return listenAddress instanceof InetSocketAddress
				? ((InetSocketAddress) listenAddress).getPort() : 0;
	}

	public void setAcceptorHandler(SessionAcceptorHandler handler) {
		this.acceptorHandler = handler;
	}

	/**
	 * Binds the new server socket to the listen address (an ephemeral port when none is set).
	 */
	protected void setServerSocketOptions(ServerSocket serverSocket) throws IOException {
		serverSocket.bind(listenAddress);
	}

	protected void setSocketOptions(Socket socket) throws IOException {
		int sendBuff = Configuration.getSendBufferSize();
		// Only a positive size is applied; for example, a property value of 65536 sets a
		// 65536-byte send buffer.
		if (sendBuff > 0) {
			socket.setSendBufferSize(sendBuff);
		}
		int recvBuff = Configuration.getRecvBufferSize();
		if (recvBuff > 0) {
			socket.setReceiveBufferSize(recvBuff);
		}
	}

	protected void sessionAccepted(Session session) {
		// Read once into a local so that a concurrent setAcceptorHandler(null) cannot clear it
		// between the check and the call.
		SessionAcceptorHandler handler = acceptorHandler;
		if (handler != null) {
			handler.sessionAccepted(session);
		}
	}
}
