/*
 * Replaces a body's encoded text with the bodies it holds: a childless body's text is decoded with
 * Base64Util, parsed as a message, and that message's bodies become its children. A parse error is
 * printed and leaves the body unchanged.
 */
package com.allevan.client.protocol;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.xml.sax.SAXException;

public class TransitUtil {

	public static void convertTransitInfoToMessage(Body body) {
		if (body.getChildren() == null || body.getChildren().size() <= 0) {
			String transitStr = body.getText();
			try {
				ByteArrayInputStream stream = new ByteArrayInputStream(
						Base64Util.decode(transitStr));
				Message parseMsg = ProtocolXmlTool.parseToMessage(stream);
				List<Body> parseBody = parseMsg.getBodies();
				body.setChildren(parseBody);
				body.setText(null);
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
	}
}
