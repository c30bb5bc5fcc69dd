/*
 * Turns an outgoing object into the packet a Session sends.
 */
package net.sf.fentalor;

public interface PacketEncoder {

	Packet encode(Session session, Object obj) throws Exception;
}
