/*
 * Runs a UDP session over a DatagramSocket bound to the local address. start binds the socket,
 * applies the configured buffer sizes and starts a receive thread that passes each datagram to the
 * filter chain as a packet. send puts a packet's remaining bytes into one datagram sent to the
 * packet's address. close clears the volatile started flag shared with that thread and closes the
 * socket. Failures go to dispatchException and return a failed future.
 */
package net.sf.fentalor.session.bio;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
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

public class DatagramSession extends AbstractSession {
	
	private DatagramSocket socket;
	
	private volatile boolean started = false;
	
	@Override
	protected Future send(Object userData, Packet packet, int weight) {
		DefaultFuture ret;
		// Sending without content or before start does no I/O and returns a failed future.
		if (packet != null && packet.getContent() != null && isStarted()) {
			ret = new DefaultFuture(this, true);
			Buffer content = packet.getContent();
			try {
				byte[] bytes = new byte[content.remaining()];
				// Consumes the content's remaining bytes, so the caller's buffer position moves to
				// its limit.
				content.get(bytes);
				DatagramPacket socketPacket = new DatagramPacket(bytes, bytes.length,
						packet.getAddress());
				socket.send(socketPacket);
				// Filters see packetSend only after the socket accepted the datagram.
				getSessionFilterChain(false).packetSend(packet);
			} catch (IOException e) {
				e.printStackTrace();
				ret = new DefaultFuture(this, false);
				dispatchException(e);
	        }
		} else {
        	ret = new DefaultFuture(this, false);
        }
		return ret;
	}
		
	public DatagramSession() {
	}

	public SessionType getSessionType() {
		return SessionType.UDP;
	}
	
	public boolean isStarted() {
		return started;
	}
		
	public Future start() {
		DefaultFuture ret = new DefaultFuture(this, true);
		try {
			socket = new DatagramSocket(getLocalAddress());
			int sendBuff = Configuration.getSendBufferSize();
			// A size of zero or less keeps the system default.
			if (sendBuff > 0) {
				socket.setSendBufferSize(sendBuff);
			}
			int recvBuff = Configuration.getRecvBufferSize();
			if (recvBuff > 0) {
				socket.setReceiveBufferSize(recvBuff);
			}
			// Set before the thread starts, because its loop exits at once while started is false.
			started = true; //start
			new RecvThread().start();
			getSessionFilterChain(false).sessionStarted();//filter
		} catch (Exception e) {
			ret = new DefaultFuture(this, false);
			started = false;
			dispatchException(e);
		}
		return ret;
	}

	public Future close() {
		DefaultFuture ret = new DefaultFuture(this, true);
		// Cleared before the socket closes, so the receive thread treats its closing error as
		// expected.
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
		}
		return ret;
	}
	
	class RecvThread extends Thread {
		
		@Override
		public void run() {
			while (started) {
				// A new buffer is made for each datagram because the previous one was handed to
				// the filter chain.
				Buffer buffer = BufferFactory.allocate(getReadPacketSize());
				ByteBuffer buf = buffer.asByteBuffer();
				byte[] data = new byte[getReadPacketSize()];
				DatagramPacket packet = new DatagramPacket(data, data.length);
				try {
					if (!socket.isClosed()) {
						socket.receive(packet);
						// A datagram longer than getReadPacketSize is cut to that length by
						// receive; for a 100-byte datagram 100 bytes are copied.
						buf.put(packet.getData(), packet.getOffset(), packet.getLength());
						// The limit marks the bytes written, so the 100-byte example gives a
						// buffer whose limit is 100.
						buffer.limit(buf.position());
						getSessionFilterChain(false).packetReceived(
								new DefaultPacket(buffer, null));
					} else {
						break;
					}
				} catch (IOException e) {
					// A receive error closes the session; the one from a close while blocked in
					// receive is neither reported nor closes it again.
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
