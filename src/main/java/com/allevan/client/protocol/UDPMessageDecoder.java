/*
 * Decodes each UDP datagram as one whole XML message, with nothing kept between calls. The bytes
 * are offered to the interceptor first; otherwise they are parsed with ProtocolXmlTool and
 * returned as a one-element list, the same List form TCPMessageDecoder returns.
 */
package com.allevan.client.protocol;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.logging.Logger;

import net.sf.fentalor.Buffer;
import net.sf.fentalor.Packet;
import net.sf.fentalor.Session;

public class UDPMessageDecoder extends MessageDecoder {

	private Logger logger = Logger.getLogger("UDPMessageDecoder");

	@Override
	public Object decode(Session session, Packet packet) throws Exception {

		Object o = packet;

		Buffer buffer = packet.getContent();
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data, 0, data.length);
		if (dataDecodeInterceptor != null
				&& dataDecodeInterceptor.onIntercept(data)) {
			return o;
		}

		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		Message msg = ProtocolXmlTool.parseToMessage(stream);
		o = Arrays.asList(msg);
		return o;
	}

}
