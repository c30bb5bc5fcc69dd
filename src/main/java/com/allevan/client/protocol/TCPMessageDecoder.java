/*
 * Reassembles XML messages from a TCP byte stream, where one packet may hold several messages or
 * part of one. Each packet's bytes are appended to the leftover from earlier calls and split on
 * the CRLF CRLF terminator. The last piece is kept in prevData for the next call unless checkEnd
 * finds it complete. Complete pieces are split again after each closing MESSAGE tag and parsed
 * with ProtocolXmlTool, so decode returns a list of messages, or the packet itself when nothing is
 * complete yet. Because prevData persists between calls, each result depends on the packets this
 * instance was given before.
 */
package com.allevan.client.protocol;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.sf.fentalor.Buffer;
import net.sf.fentalor.Packet;
import net.sf.fentalor.Session;

public class TCPMessageDecoder extends MessageDecoder {

	/**
	 * Bytes after the last terminator from earlier calls, or null when the last call ended on a
	 * complete piece.
	 */
	private byte[] prevData;

	private Logger logger = Logger.getLogger("TCPMessageDecoder");

	@Override
	public Object decode(Session session, Packet packet) throws Exception {
		Object o = packet;

		Buffer buffer = packet.getContent();
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data, 0, data.length);
		logger.info("receive data:" + new String(data));

		// Data the interceptor takes is returned as the packet and is neither buffered nor parsed.
		if (dataDecodeInterceptor != null
				&& dataDecodeInterceptor.onIntercept(data)) {
			return o;
		}

		byte[] newData;
		if (prevData != null) {
			newData = new byte[prevData.length + data.length];
			System.arraycopy(prevData, 0, newData, 0, prevData.length);
			System.arraycopy(data, 0, newData, prevData.length, data.length);
		} else {
			newData = data;
		}
		// The terminators are dropped from the pieces.
		byte[][] packets = splitData(newData, "\r\n\r\n".getBytes(), true);

		int completeCount;
		// For "X\r\n\r\nY", the pieces are "X" and "Y"; if "Y" fails checkEnd, only "X" is parsed
		// and "Y" waits in prevData.
		if (checkEnd(packets[packets.length - 1])) {
			completeCount = packets.length;
			prevData = null;
		} else {
			completeCount = packets.length - 1;
			prevData = packets[packets.length - 1];
		}
		if (completeCount != 0) {
			List<Message> messageList = new ArrayList<Message>();
			for (int i = 0; i < completeCount; i++) {
				// A piece may hold several messages back to back. Each closing tag stays with its
				// message, and any bytes after the last one form a further piece that is parsed
				// too.
				byte[][] messages = splitData(packets[i], "</MESSAGE>".getBytes(), false);
				for (int j = 0; j < messages.length; j++) {
					logger.info("receive complete packet("
							+ messages[j].length + " bytes):"
							+ new String(messages[j], "UTF-8"));
					ByteArrayInputStream stream = new ByteArrayInputStream(
							messages[j]);
					Message msg = ProtocolXmlTool.parseToMessage(stream);
					messageList.add(msg);
				}
			}
			// Once any piece is complete, the result is a List of Message instead of the packet.
			o = messageList;
		}

		return o;
	}

	private byte[][] splitData(byte[] data, byte[] delimiter,
			boolean ignoreDelimiter) {
		byte[][] allocateDataArray = new byte[128][];
		int subDataCount = 0;
		int subDataStart = 0;
		int delLen = delimiter.length;
		for (int i = 0; i < data.length; i++) {
			int subDataLen = 0;
			if (i <= data.length - delLen) { // 判断是否足够
				boolean isDelimiter = true;
				for (int j = 0; j < delLen; j++) {
					if (data[i + j] != delimiter[j]) {
						isDelimiter = false;
						break;
					}
				}

				if (!isDelimiter) {
					continue;
				}

				// A piece runs from the end of the previous delimiter to here, plus the delimiter
				// when it is kept; in "X\r\n\r\nY", the match at index 1 gives "X", and the next
				// piece starts at 5.
				subDataLen = i - subDataStart;
				if (!ignoreDelimiter) {
					subDataLen += delLen;
				}

			} else {
				// 剩下数据不够分隔符长度
				subDataLen = data.length - subDataStart;
			}
			// A zero-length piece, as from a delimiter at the very start, is skipped and leaves
			// subDataStart unchanged, so those bytes join the next piece. After the tail is taken,
			// subDataStart lies past the end, and later indexes give negative lengths that add
			// nothing.
			if (subDataLen > 0) {
				byte[] subData = new byte[subDataLen];
				System.arraycopy(data, subDataStart, subData, 0, subDataLen);
				allocateDataArray[subDataCount] = subData;
				subDataStart = i + delLen;
				subDataCount++;
			}
		}

		byte[][] finalDataArray = new byte[subDataCount][];
		for (int j = 0; j < finalDataArray.length; j++) {
			finalDataArray[j] = trimData(allocateDataArray[j]);
		}
		return finalDataArray;
	}

	/**
	 * Compares the last four bytes with fixed values; data shorter than four bytes never counts as
	 * complete.
	 */
	private boolean checkEnd(byte[] data) {
		if (data.length >= 4
				&& data[data.length - 4] == 65
				&& data[data.length - 3] == 71
				&& data[data.length - 2] == 69
				&& data[data.length - 1] == 62) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Strips only leading and trailing CR and LF bytes, e.g. "\n\rX\n" gives "X". The second loop
	 * stops at skip, so an array of nothing but CR and LF becomes empty rather than being counted
	 * twice.
	 */
	private byte[] trimData(byte[] data) {
		int skip = 0;
		int backspace = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i] == '\n' || data[i] == '\r') {
				skip++;
			} else {
				break;
			}
		}

		for (int i = data.length - 1; i >= skip; i--) {
			if (data[i] == '\n' || data[i] == '\r') {
				backspace++;
			} else {
				break;
			}
		}

		if (skip > 0 || backspace > 0) {
			int len = data.length - skip - backspace;
			byte[] newData = new byte[len];
			System.arraycopy(data, skip, newData, 0, len);
			data = newData;
		}
		return data;
	}

	/**
	 * Prints the pieces of a sample stream split on the terminator, then the messages within its
	 * first piece.
	 */
	public static void main(String[] args) {
		TCPMessageDecoder decoder = new TCPMessageDecoder();
		String str = "\n\r<?xml version=\"1.0\" encoding=\"UTF-8\"?><MESSAGE Version=\"1.0\">ff</MESSAGE>\r\n\r\n<?xml version=\"1.0\" encoding=\"UTF-8\"?><MESSAGE Version=\"1.0\">ff</MESSAGE>\n\r\n\r\nsdfgdsfg";
		byte[][] packets = decoder.splitData(str.getBytes(), "\r\n\r\n".getBytes(),
				true);
		for (int j = 0; j < packets.length; j++) {
			System.out.println(new String(packets[j]));
		}

		byte[][] messages = decoder.splitData(packets[0], "</MESSAGE>".getBytes(), false);

		for (int j = 0; j < messages.length; j++) {
			System.out.println(new String(messages[j]));
		}
	}

}
