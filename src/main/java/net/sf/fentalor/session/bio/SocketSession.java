/*
 * Runs a TCP session over a Socket. The socket is either already connected and given to the
 * constructor, or created by start, which connects to the remote address within the session
 * timeout. start also opens the streams and starts a receive thread that turns each read from the
 * stream into a packet for the filter chain. send writes a packet's remaining bytes to the output
 * stream. The session closes on close, at the end of the stream, or on a read error.
 */
package net.sf.fentalor.session.bio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import net.sf.fentalor.Buffer;
import net.sf.fentalor.Future;
import net.sf.fentalor.Packet;
import net.sf.fentalor.SessionType;
import net.sf.fentalor.buffer.BufferFactory;
import net.sf.fentalor.packet.DefaultPacket;
import net.sf.fentalor.session.AbstractSession;
import net.sf.fentalor.session.DefaultFuture;
import net.sf.fentalor.util.Configuration;

public class SocketSession extends AbstractSession {
	
	private Socket socket;
	
	private InputStream is;
	
	private OutputStream os;
	
	private volatile boolean started = false;
	
	@Override
	protected Future send(Object userData, Packet packet, int priority) {
		DefaultFuture ret;
		if (packet != null && packet.getContent() != null && isStarted()) {
			ret = new DefaultFuture(this, true);
			Buffer content = packet.getContent();
			try {
				byte[] bytes = new byte[content.remaining()];
				content.get(bytes);
				os.write(bytes);
				getSessionFilterChain(false).packetSend(packet);
			} catch (IOException e) {
				ret = new DefaultFuture(this, false);
				dispatchException(e);
	        }
		} else {
        	ret = new DefaultFuture(this, false);
        }
        return ret;
	}
		
	public SocketSession() {
	}
	
	public SocketSession(Socket socket) {
		// Only connected sockets are accepted here, since start skips connecting when a socket is
		// given.
		if (!socket.isConnected()) {
			throw new RuntimeException("the socket must be connected");
		}
		this.socket = socket;
		// The remote address is taken from the connection, so getRemoteAddress is valid before
		// start.
		setRemoteAddress(socket.getRemoteSocketAddress());
	}

	public SessionType getSessionType() {
		return SessionType.TCP;
	}
	
	public boolean isStarted() {
		return started;
	}
	
	public Future start() {
		DefaultFuture ret = new DefaultFuture(this, true);
		try {
			// A new socket is made and connected only when none was supplied or a close or failed
			// start cleared it.
			if (socket == null) {
				socket = new Socket();
				int sendBuff = Configuration.getSendBufferSize();
				if (sendBuff > 0) {
					socket.setSendBufferSize(sendBuff);
				}
				int recvBuff = Configuration.getRecvBufferSize();
				if (recvBuff > 0) {
					socket.setReceiveBufferSize(recvBuff);
				}
				// A connect that does not finish within getSessionTimeout throws an IOException.
				socket.connect(getRemoteAddress(), getSessionTimeout());
			}
			is = socket.getInputStream();
			os = socket.getOutputStream();
			started = true;
			new RecvThread().start(); //start
			getSessionFilterChain(false).sessionStarted();//filter
		} catch (IOException e) {
			// Every IOException, including a refused connection or a stream error, is reported to
			// the filters as sessionTimeout.
			getSessionFilterChain(false).sessionTimeout();
			ret = new DefaultFuture(this, false);
			started = false;
			dispatchException(e);
			// Closed and cleared as in close, so a later start connects anew.
			try {
				socket.close();
			} catch (Exception ce) {
				dispatchException(ce);
			}
			socket = null;
		}
		return ret;
	}

	public Future close() {
		DefaultFuture ret = new DefaultFuture(this, true);
		started = false; //close
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
				dispatchException(e);
			}
			// give the receive thread a moment to finish
			synchronized (this) {
				try {
					wait(240L);
				} catch (InterruptedException e) {
				}
			}
			getSessionFilterChain(false).sessionClosed();
			// Cleared so a later start builds and connects a new socket.
			socket = null;
		}
		return ret;
	}
	
	class RecvThread extends Thread {
		
		@Override
		public void run() {
			// Packets follow read boundaries, not the boundaries of what the peer sent; one write
			// may arrive split or merged.
			while (started) {
				try {
					if (!socket.isClosed()) {
						// The first read blocks until data comes, the end of the stream or close;
						// then the bytes already buffered are read too.
						do {
							Buffer buffer = BufferFactory.allocate(getReadPacketSize());
							ByteBuffer buf = buffer.asByteBuffer();
							byte[] data = new byte[getReadPacketSize()];
							// Reads at most getReadPacketSize bytes; e.g. with 1024 and 300 bytes
							// waiting it returns 300, and the buffer limit becomes 300.
							int readed = is.read(data);
							// -1 means the end of the stream.
							if (readed < 0) {
								// the peer closed the connection
								close();
								break;
							}
							buf.put(data, 0, readed);
							buffer.limit(buf.position());
							getSessionFilterChain(false).packetReceived(
									new DefaultPacket(buffer, null));
						} while (is.available() > 0);
					} else {
						break;
					}
				} catch (IOException e) {
					// A close while blocked in read ends the read with an error, which is neither
					// reported nor closes the session again.
					if (started) {
						dispatchException(e);
						close();
					}
					break;
				}
			}
		}
		
	}

}
