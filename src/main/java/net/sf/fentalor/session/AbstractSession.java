/*
 * Base session that holds the addresses, the encoder and decoder, and an ordered filter list.
 * send(Object) encodes with the PacketEncoder and passes the packet to a subclass's send with
 * priority 0. An encode or send exception goes to the filters' exceptionCaught and is not thrown
 * to the caller. Subclasses build a SessionFilterChain over the filters in either direction to
 * fire events, and read the connect timeout and read size through overridable getters.
 */
package net.sf.fentalor.session;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.fentalor.Future;
import net.sf.fentalor.Packet;
import net.sf.fentalor.PacketDecoder;
import net.sf.fentalor.PacketEncoder;
import net.sf.fentalor.Session;
import net.sf.fentalor.SessionFilter;
import net.sf.fentalor.SessionFilterChain;

public abstract class AbstractSession implements Session {

	/**
	 * Ten seconds; subclasses read it through getSessionTimeout, which they may override.
	 */
	private static final int SESSION_TIMEOUT = 10000;

	/**
	 * 8192 bytes, read through getReadPacketSize, which a subclass may override.
	 */
	private static final int READ_PACKET_SIZE = 8192;

	private SocketAddress localAddress;

	private SocketAddress remoteAddress;

	private PacketEncoder packetEncoder;

	private PacketDecoder packetDecoder;

	/**
	 * Copy-on-write, so filters can be added while a chain iterates. Each loop sees a snapshot,
	 * and a filter added during an event is first called on the next event.
	 */
	private final List<SessionFilter> filters = new CopyOnWriteArrayList<SessionFilter>();

	/**
	 * Sends an encoded packet; userData is the object it was encoded from.
	 */
	protected abstract Future send(Object userData, Packet packet, int priority);

	public Future send(Object obj) {
		try {
			// A missing encoder causes a NullPointerException that is caught here like any encode
			// error: the filters see it and the caller gets a failed Future.
			return send(obj, packetEncoder.encode(this, obj), 0);
		} catch (Exception e) {
			dispatchException(e);
			return new DefaultFuture(this, false);
		}
	}

	/**
	 * A chain over the filters in the order added, or in reverse order.
	 */
	protected SessionFilterChain getSessionFilterChain(boolean reversed) {
		// The unreversed chain wraps the live list. The reversed chain gets a copy taken now, so
		// filters added later are not in it.
		if (!reversed) {
			return new SessionFilterChain(this, filters);
		}
		List<SessionFilter> list = new ArrayList<SessionFilter>(filters);
		Collections.reverse(list);
		return new SessionFilterChain(this, list);
	}

	protected void dispatchException(Throwable cause) {
		// Filters always get exceptions in the order they were added, whatever direction the
		// failed event ran in.
		getSessionFilterChain(false).exceptionCaught(cause);
	}

	public void addSessionFilter(SessionFilter filter) {
		filters.add(filter);
	}

	/**
	 * Connect timeout in milliseconds.
	 */
	protected int getSessionTimeout() {
		return SESSION_TIMEOUT;
	}

	/**
	 * Most bytes read into one received packet.
	 */
	protected int getReadPacketSize() {
		return READ_PACKET_SIZE;
	}

	public SocketAddress getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(SocketAddress address) {
		this.localAddress = address;
	}

	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(SocketAddress address) {
		this.remoteAddress = address;
	}

	public PacketEncoder getPacketEncoder() {
		return packetEncoder;
	}

	public void setPacketEncoder(PacketEncoder encoder) {
		this.packetEncoder = encoder;
	}

	public PacketDecoder getPacketDecoder() {
		return packetDecoder;
	}

	public void setPacketDecoder(PacketDecoder decoder) {
		this.packetDecoder = decoder;
	}
}
