/*
 * Accepts TCP connections on a blocking ServerSocket from a background thread, and wraps each
 * connection in a SocketSession that goes to sessionAccepted. start builds the server socket and
 * the client list, resets the accept count and launches the thread. close clears the volatile
 * started flag that the thread polls, closes every accepted socket and then the server socket, and
 * waits briefly so the loop can exit.
 */
package net.sf.fentalor.session.bio;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.fentalor.SessionType;
import net.sf.fentalor.session.AbstractSessionAcceptor;

/**
 * A block {@link net.sf.fentalor.SessionAcceptor SessionAcceptor} implementation.
 */
public class BlockingSessionAcceptor extends AbstractSessionAcceptor {
	
	private ServerSocket serverSocket;

	private List<Socket> clientSockets;

	private final AtomicInteger counter = new AtomicInteger();

	private volatile boolean started = false;
	
	public SessionType getSessionType() {
		return SessionType.TCP;
	}
	
	public SocketAddress getListenAddress() {
		// While started this is the server socket's real bound address; before start, the
		// superclass value is used.
		return isStarted() ? serverSocket.getLocalSocketAddress() : super.getListenAddress();
	}
	
	public int getListenPort() {
		return isStarted() ? serverSocket.getLocalPort() : super.getListenPort();
	}
	
	public int getAcceptedCount() {
		return counter.get();
	}
	
	public boolean isStarted() {
		return started;
	}

	public void start() {
		try {
			// A second start while running does nothing; a failure is only printed, and started
			// stays false if it happens before the flag is set.
			if (!isStarted()) {
				clientSockets = new ArrayList<Socket>();
				serverSocket = new ServerSocket();
				setServerSocketOptions(serverSocket);
				counter.set(0);
				// Set before the thread starts, since the accept loop exits at once while started
				// is false.
				started = true;
				new AcceptThread().start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close() {
		started = false;
		if (clientSockets != null) {
			for (Socket socket : clientSockets) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// give the accept thread a moment to finish
			synchronized (this) {
				try {
					// Returns after at most 240 ms; an interrupt is ignored.
					wait(240L);
				} catch (InterruptedException e) {
				}
			}
		}

	}

	class AcceptThread extends Thread {
		
		@Override
		public void run() {
			// Closing the server socket ends a blocked accept with an IOException that is ignored;
			// the cleared flag or isClosed then stops the loop.
			while (started) {
				try {
					if (!serverSocket.isClosed()) {
						Socket socket = serverSocket.accept();
						clientSockets.add(socket);
						counter.incrementAndGet();
						setSocketOptions(socket);
						SocketSession session = new SocketSession(socket);
						sessionAccepted(session);
					} else {
						break;
					}
				} catch (IOException e) {
				}
			}
		}
		
	}
}
