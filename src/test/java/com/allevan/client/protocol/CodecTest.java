/*
 * Checks the XML codec without sockets: rendering and parsing a sample Message, the TCP decoder on
 * split and joined reads, the UDP decoder with an interceptor, and the transit body conversion.
 * The decoders get a null session and DefaultPackets built from UTF-8 strings, and each decode
 * returns either a List of Message or the packet itself.
 */
package com.allevan.client.protocol;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.fentalor.Packet;
import net.sf.fentalor.packet.DefaultPacket;

import org.junit.Test;

public class CodecTest {

	private static Message sample() {
		Message m = new Message();
		Head h = m.getHead();
		h.setMsgType("SET_REQ");
		h.setMsgSeq("7");
		h.setFrom("A");
		h.setTo("B");
		h.setKeep("1");
		Body body = new Body();
		body.setName("DEVICE");
		// Z is set before A, so the rendered XML shows that attributes keep their insertion order
		// rather than alphabetical order.
		body.setAttribute("Z", "1");
		body.setAttribute("A", "2");
		Body child = new Body();
		child.setName("NAME");
		child.setText("robot");
		body.setChildren(new ArrayList<Body>(Arrays.asList(child)));
		m.getBodies().add(body);
		return m;
	}

	private static Message parse(String xml) throws Exception {
		return ProtocolXmlTool.parseToMessage(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	private static Object decode(MessageDecoder d, String data) throws Exception {
		// Decoders are called with a null session and null address, so these tests expect neither
		// to be used.
		return d.decode(null, new DefaultPacket(data.getBytes("UTF-8"), null));
	}

	@Test
	public void renderThenParseGivesTheMessageBack() throws Exception {
		String xml = ProtocolXmlTool.renderToXml(sample());
		assertTrue(xml, xml.contains("<DEVICE Z=\"1\" A=\"2\">"));
		Message m = parse(xml);
		Head h = m.getHead();
		assertEquals(Arrays.asList("1.0", "SET_REQ", "7", "A", "B", "1"), Arrays.asList(
				m.getVersion(), h.getMsgType(), h.getMsgSeq(), h.getFrom(), h.getTo(), h.getKeep()));
		Body body = m.getBodies().get(0);
		assertEquals("2", body.getAttributes().get("A"));
		assertEquals("robot", body.getChildren().get(0).getText());
	}

	@Test
	public void tcpDecoderWaitsForTheRestAndSplitsOnTheBlankLine() throws Exception {
		String xml = ProtocolXmlTool.renderToXml(sample());
		TCPMessageDecoder d = new TCPMessageDecoder();
		// The first half returns the packet itself; the second half completes a one-element list,
		// so the decoder keeps the first half between calls.
		int cut = xml.length() / 2;
		assertTrue(decode(d, xml.substring(0, cut)) instanceof Packet);
		List<?> one = (List<?>) decode(d, xml.substring(cut));
		assertEquals("SET_REQ", ((Message) one.get(0)).getHead().getMsgType());
		assertEquals(1, one.size());
		// Two messages in one read give a two-element list.
		assertEquals(2, ((List<?>) decode(d, xml + xml)).size());
		// the blank line may come in a read of its own
		assertEquals(1, ((List<?>) decode(d, xml.trim())).size());
		// A read holding only the separator returns the packet, and the next full message still
		// decodes on its own.
		assertTrue(decode(d, "\r\n\r\n") instanceof Packet);
		assertEquals(1, ((List<?>) decode(d, xml)).size());
	}

	@Test
	public void udpDecoderGivesOneMessagePerDatagramUnlessIntercepted() throws Exception {
		UDPMessageDecoder d = new UDPMessageDecoder();
		final List<String> taken = new ArrayList<String>();
		// Takes only data that starts with "version:"; taken.add always returns true, so the
		// result equals the startsWith check.
		d.setDataDecodeInterceptor(data -> {
			String s = new String(data);
			return s.startsWith("version:") && taken.add(s);
		});
		assertEquals(1, ((List<?>) decode(d, ProtocolXmlTool.renderToXml(sample()))).size());
		// Intercepted data returns the packet, not a list, and the interceptor records it exactly
		// once.
		assertTrue(decode(d, "version:241\n") instanceof Packet);
		assertEquals(Arrays.asList("version:241\n"), taken);
	}

	@Test
	public void transitBodyTurnsBackIntoTransitInfo() throws Exception {
		Message m = parse(ProtocolXmlTool.renderToXml(
				ProtocolXmlTool.createTransitMessage("SN1", "go", "MSG_TRANSIT_SHAS_REQ")));
		// The transit message is addressed through the head's To field.
		assertEquals("SN1", m.getHead().getTo());
		Body body = m.getBodies().get(0);
		// After conversion the body text is gone, and a TRANSIT_INFO child holds ROBOT_CMD
		// followed by the original payload.
		TransitUtil.convertTransitInfoToMessage(body);
		assertNull(body.getText());
		Body info = body.getChildren().get(0);
		assertEquals("TRANSIT_INFO", info.getName());
		assertEquals("ROBOT_CMD", info.getChildren().get(0).getText());
		assertEquals("go", info.getChildren().get(1).getText());
	}
}
