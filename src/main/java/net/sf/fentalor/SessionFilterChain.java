package net.sf.fentalor;

import java.util.List;

/**
 * Passes a session's events to its filters in turn; an exception from a filter or the decoder
 * stops the event and goes to every filter's exceptionCaught.
 */
public class SessionFilterChain {

	private final Session session;

	private final List<SessionFilter> filters;

	public SessionFilterChain(Session session, List<SessionFilter> filters) {
		this.session = session;
		this.filters = filters;
	}

	public void sessionStarted() {
		try {
			for (SessionFilter filter : filters) {
				filter.sessionStarted(this);
			}
		} catch (Exception e) {
			exceptionCaught(e);
		}
	}

	public void sessionClosed() {
		try {
			for (SessionFilter filter : filters) {
				filter.sessionClosed(this);
			}
		} catch (Exception e) {
			exceptionCaught(e);
		}
	}

	public void sessionTimeout() {
		try {
			for (SessionFilter filter : filters) {
				filter.sessionTimeout(this);
			}
		} catch (Exception e) {
			exceptionCaught(e);
		}
	}

	public void packetSend(Packet packet) {
		try {
			for (SessionFilter filter : filters) {
				filter.packetSend(this, packet);
			}
		} catch (Exception e) {
			exceptionCaught(e);
		}
	}

	/**
	 * Passes the packet to the filters, decodes it with the session's PacketDecoder (the packet
	 * itself when there is none) and passes the result to the filters' objectReceived.
	 */
	public void packetReceived(Packet packet) {
		try {
			for (SessionFilter filter : filters) {
				filter.packetReceived(this, packet);
			}
			PacketDecoder decoder = session.getPacketDecoder();
			Object obj = decoder == null ? packet : decoder.decode(session, packet);
			for (SessionFilter filter : filters) {
				filter.objectReceived(this, obj);
			}
		} catch (Exception e) {
			exceptionCaught(e);
		}
	}

	public void exceptionCaught(Throwable cause) {
		for (SessionFilter filter : filters) {
			filter.exceptionCaught(this, cause);
		}
	}
}
