/*
 * Converts between Message objects and their XML wire form. That form has a MESSAGE root with a
 * Version attribute, one HEADER element whose attributes fill the Head, and other elements that
 * become a tree of Body objects. parseToMessage feeds a SAX parser's events to ProtocolHandler,
 * which builds the Message as they arrive. renderToXml writes the same shape back and ends each
 * message with the CRLF CRLF terminator that TCPMessageDecoder splits on. createTransitMessage
 * builds a request whose single BODY carries encoded inner XML.
 */
package com.allevan.client.protocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ProtocolXmlTool {

	public final static String FROM = "From";

	public final static String TO = "To";

	public final static String VERSION = "Version";
	public final static String MESSAGE = "MESSAGE";

	public final static String HEAD = "HEADER";
	public final static String MSG_TYPE = "MsgType";
	public final static String MSG_SEQ = "MsgSeq";
	public final static String KEEP = "Keep";

	public static Message parseToMessage(InputStream inputStream)
			throws SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// External general and parameter entities and external DTD loading are turned off, so
			// parsing reads nothing beyond the given stream.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// parser does not support these features; keep its defaults
		}
		SAXParser parser;
		try {
			parser = factory.newSAXParser();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		ProtocolHandler handler = new ProtocolHandler();
		XMLReader xr = parser.getXMLReader();
		xr.setContentHandler(handler);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream, "UTF-8"));
			// A character stream is passed, so the input is always read as UTF-8 whatever encoding
			// the XML prolog declares.
			xr.parse(new InputSource(reader));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// A new handler per call keeps each parse independent; the Message is complete once parse
		// returns.
		return handler.getMessage();
	}

	/**
	 * bodyDepth counts how deep the open element is among body elements, with MESSAGE and HEADER
	 * not counted. Each new Body is attached under the last child at each level above it, so the
	 * tree follows document order.
	 */
	public static class ProtocolHandler extends DefaultHandler {

		private Message message;

		private int bodyDepth = 0;

		private StringBuilder textBuilder = new StringBuilder();

		public Message getMessage() {
			return message;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			textBuilder.append(ch, start, length);
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			message = new Message();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// Cleared at each start tag, so the text stored for an element is only what follows
			// its last start or end tag.
			textBuilder.delete(0, textBuilder.length());
			// Names are compared upper-cased, using the local name when the qualified name is
			// empty, so "header" and "Header" both match HEAD.
			String s = qName.toUpperCase();
			if ("".equals(s)) {
				s = localName.toUpperCase();
			}

			if (MESSAGE.equals(s)) {
				message.setVersion(attributes.getValue(VERSION));
			} else if (HEAD.equals(s)) {
				Head head = new Head();
				// Only MsgType is trimmed; the other header attributes are stored as given and are
				// null when absent.
				head.setMsgType(attributes.getValue(MSG_TYPE).trim());
				head.setMsgSeq(attributes.getValue(MSG_SEQ));
				head.setFrom(attributes.getValue(FROM));
				head.setTo(attributes.getValue(TO));
				head.setKeep(attributes.getValue(KEEP));
				message.setHead(head);
			} else {
				// Any other element is a body. For <MESSAGE><HEADER/><A><B/></A></MESSAGE>, A gets
				// depth 1 and joins the bodies list, and B gets depth 2 and goes under A.
				bodyDepth++;

				Body body = new Body();
				body.setName(s);

				for (int i = 0; i < attributes.getLength(); i++) {
					String attrName = attributes.getQName(i);
					if (attrName == null || "".equals(attrName)) {
						attrName = attributes.getLocalName(i);
					}
					body.setAttribute(attrName, attributes.getValue(i));
				}

				if (bodyDepth == 1) {
					message.getBodies().add(body);
				} else if (bodyDepth > 1) {
					Body parent = message.getBodies().get(
							message.getBodies().size() - 1);
					// Starting at the last top-level body, the loop follows the last child
					// bodyDepth-2 times to reach the parent at depth bodyDepth-1; for depth 2 it
					// runs zero times.
					for (int i = 2; i < bodyDepth; i++) {
						parent = parent.getChildren().get(
								parent.getChildren().size() - 1);
					}
					// A parent with no child list gets one when its first child arrives.
					if (parent.getChildren() == null) {
						parent.setChildren(new LinkedList<Body>());
					}
					parent.getChildren().add(body);
				}

			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);

			// Only non-empty text is stored. It goes on the element being closed, reached by
			// following last children bodyDepth-1 times from the last top-level body; text closing
			// HEADER or MESSAGE, at depth 0, is dropped.
			if (textBuilder.length() > 0) {
				if (bodyDepth == 1) {
					Body body = message.getBodies().get(
							message.getBodies().size() - 1);
					body.setText(textBuilder.toString());
				} else if (bodyDepth > 1) {
					Body body = message.getBodies().get(
							message.getBodies().size() - 1);
					for (int i = 1; i < bodyDepth; i++) {
						body = body.getChildren().get(
								body.getChildren().size() - 1);
					}
					body.setText(textBuilder.toString());
				}
			}
			// Cleared so the parent does not take this element's text as its own.
			textBuilder.delete(0, textBuilder.length());

			String s = qName.toUpperCase();
			if ("".equals(s)) {
				s = localName.toUpperCase();
			}
			// Depth falls only for body elements, matching the increment in startElement.
			if (!HEAD.equals(s) && !MESSAGE.equals(s)) {
				bodyDepth--;
			}
		}

	}

	/**
	 * A Head is required: MsgType and MsgSeq are always written, a null one appearing as the text
	 * null through String.valueOf, while From, To and Keep appear only when non-null.
	 */
	public static String renderToXml(Message msg) {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		builder.append("<" + MESSAGE + " ").append(
				VERSION + "=\"" + escape(msg.getVersion()) + "\">");
		Head head = msg.getHead();
		builder.append("<" + HEAD);
		builder.append(" " + MSG_TYPE + "=\"" + escape(head.getMsgType()) + "\"");
		builder.append(" " + MSG_SEQ + "=\"" + escape(head.getMsgSeq()) + "\"");
		if (head.getFrom() != null) {
			builder.append(" " + FROM + "=\"" + escape(head.getFrom()) + "\"");
		}
		if (head.getTo() != null) {
			builder.append(" " + TO + "=\"" + escape(head.getTo()) + "\"");
		}
		if (head.getKeep() != null) {
			builder.append(" " + KEEP + "=\"" + escape(head.getKeep()) + "\"");
		}
		builder.append("/>");

		for (Body body : msg.getBodies()) {
			buildBody(builder, body);
		}

		// The trailing CRLF CRLF is the message terminator that TCPMessageDecoder splits the
		// stream on.
		builder.append("</" + MESSAGE + ">\r\n\r\n");
		return builder.toString();
	}

	/**
	 * Each body is written into its own builder first, so that xmlBuildHandler, when set, can
	 * replace the element's whole XML, children included, before it is appended.
	 */
	private static void buildBody(StringBuilder builder, Body body) {
		StringBuilder localBuilder = new StringBuilder();
		String bodyTag = body.getName().toUpperCase();
		localBuilder.append("<" + bodyTag);
		// Attribute names are written as they are; a null value is written as an empty string.
		for (Map.Entry<String, String> entry : body.getAttributes().entrySet()) {
			localBuilder.append(new StringBuilder(" ")
					.append(entry.getKey())
					.append("=\"")
					.append(entry.getValue() == null ? "" : escape(entry.getValue()))
					.append("\"").toString());
		}
		// An element with neither text nor children is self-closed; one that has children has its
		// text left out.
		if (body.getText() == null
				&& (body.getChildren() == null || body.getChildren().size() == 0)) {
			localBuilder.append("/>");
		} else {
			localBuilder.append(">");
			if (body.getChildren() != null && body.getChildren().size() > 0) {
				for (Body child : body.getChildren()) {
					buildBody(localBuilder, child);
				}
			} else if (body.getText() != null) {
				localBuilder.append(escape(body.getText()));
			}
			localBuilder.append("</" + bodyTag + ">");
		}

		String xml = localBuilder.toString();

		if (body.xmlBuildHandler != null) {
			xml = body.xmlBuildHandler.onBuild(xml);
		}
		builder.append(xml);
	}

	/**
	 * The value as text with &, <, > and " written as entities, which the parser reads back as
	 * they were.
	 */
	private static String escape(Object value) {
		// & is replaced first so the entities added after it are not escaped again, e.g. a<b&c
		// becomes a&lt;b&amp;c.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The inner XML is built by concatenation, turned into bytes with the platform default charset
	 * and passed to Base64Util.encode, so the BODY holds it as plain text. TransitUtil decodes and
	 * parses such text.
	 */
	public static Message createTransitMessage(String serial, String control,
			String msgType) {
		Message req = new Message();
		Head head = req.getHead();
		head.setMsgType(msgType);
		head.setFrom("11111111111111111111111");
		head.setTo(serial);
		head.setKeep("0");

		String xmlcontent = "<TRANSIT_INFO><COMMAND>ROBOT_CMD</COMMAND><RTU>"
				+ control + "</RTU></TRANSIT_INFO>";
		String content = Base64Util.encode(xmlcontent.getBytes());

		Body body = new Body();
		body.setName("BODY");
		body.setText(content);

		req.getBodies().add(body);
		return req;
	}

	/**
	 * Prints a sample transit request rendered as XML.
	 */
	public static void main(String[] args) throws SAXException {
		Message message = createTransitMessage("11111111111111", "",
				"MSG_TRANSIT_SHAS_REQ");
		System.out.println(renderToXml(message));
	}
}
