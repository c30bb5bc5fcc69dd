package net.sf.fentalor;

public interface PacketDecoder {

	/**
	 * Returns the object handed to the filters' objectReceived.
	 */
	Object decode(Session session, Packet packet) throws Exception;
}
