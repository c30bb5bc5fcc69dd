package net.sf.fentalor;

import java.net.SocketAddress;

public interface Session {

	SessionType getSessionType();

	Future start();

	Future close();

	boolean isStarted();

	/**
	 * Encodes the object with the session's PacketEncoder and sends the packet.
	 */
	Future send(Object obj);

	void setLocalAddress(SocketAddress address);

	void setRemoteAddress(SocketAddress address);

	PacketEncoder getPacketEncoder();

	void setPacketEncoder(PacketEncoder encoder);

	PacketDecoder getPacketDecoder();

	void setPacketDecoder(PacketDecoder decoder);

	void addSessionFilter(SessionFilter filter);
}
