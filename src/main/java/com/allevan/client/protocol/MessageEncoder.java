/*
 * Turns outgoing objects into packets addressed to a socket address. A Message is rendered to XML
 * by ProtocolXmlTool and encoded as UTF-8, while a byte array is logged in hex and sent unchanged.
 * The destination is the address the current thread last set through setAddress, if no send has
 * used it yet, and otherwise the shared address field.
 */
package com.allevan.client.protocol;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

import net.sf.fentalor.Packet;
import net.sf.fentalor.PacketEncoder;
import net.sf.fentalor.Session;
import net.sf.fentalor.buffer.BufferFactory;
import net.sf.fentalor.packet.DefaultPacket;
import net.sf.fentalor.util.Charset;

/**
 * 
 * 将发往服务器的消息进行编码
 * 
 */
public class MessageEncoder implements PacketEncoder {

	private Logger logger = Logger.getLogger("MessageEncoder");

	private SocketAddress address;

	/**
	 * The address the calling thread set and has not sent to yet, so that thread's next send goes
	 * there whatever other threads set meanwhile.
	 */
	private final ThreadLocal<SocketAddress> threadAddress = new ThreadLocal<SocketAddress>();

	public MessageEncoder() {

	}

	public MessageEncoder(SocketAddress address) {
		this.address = address;
	}

	public SocketAddress getAddress() {
		return address;
	}

	public void setAddress(SocketAddress address) {
		this.address = address;
		threadAddress.set(address);
	}

	@Override
	public Packet encode(Session session, Object message) throws Exception {
		Packet packet = null;
		SocketAddress address = threadAddress.get() != null ? threadAddress.get() : this.address;
		// Removed after reading so a thread's address is used for one send only, and later sends
		// fall back to the shared field.
		threadAddress.remove();
		if (message instanceof Message) {
			Message msg = (Message) message;
			String xml = ProtocolXmlTool.renderToXml(msg);

			ByteBuffer buffer = Charset.UTF8.encode(xml);
			// The encoded bytes are copied into a newly allocated buffer of exactly their length,
			// then flipped so the packet reads from the start.
			packet = new DefaultPacket(BufferFactory.allocate(buffer
					.remaining()).put(buffer).flip(), address);
		} else if (message instanceof byte[]) {
			byte[] data = (byte[]) message;
			logger.info(">> send " + data.length + " bytes data :");
			logger.info(toHexString(data));
			packet = new DefaultPacket(data, address);
		}
		// Any message that is neither a Message nor a byte array yields null.
		return packet;
	}

	private static String toHexString(byte[] byteArray) {

		StringBuilder hexString = new StringBuilder();

		for (int i = 0; i < byteArray.length; i++) {

			// Bytes below 0x10 get a leading zero so every byte is two hex digits, e.g. 0x0A gives
			// "0a", not "a".
			if ((byteArray[i] & 0xff) < 0x10) {
				hexString.append("0");
			}
			hexString.append(Integer.toHexString(0xFF & byteArray[i]));
		}

		return hexString.toString().toLowerCase();
	}
}
