/*
 * Wraps another receiver and auto-answers requests on its behalf. The wrapped receiver sees the
 * message first. Then, when the dispatcher is a Client and the wrapped receiver's type is not
 * "ANY_MSG_TYPE", a message whose type ends in _REQ is cloned, rewritten into an OK response and
 * sent on the client's session.
 */
package com.allevan.client;

import com.allevan.client.protocol.Body;
import com.allevan.client.protocol.Message;

public class AutoResponseMessageReceiver implements MessageReceiver {

	MessageReceiver messageReceiver;

	public AutoResponseMessageReceiver(MessageReceiver messageReceiver) {
		this.messageReceiver = messageReceiver;
	}

	@Override
	public void onMessageReceived(MessageDispatcher dispatcher, Message message) {
		// Runs before the reply is built, so the wrapped receiver always gets the original
		// request.
		messageReceiver.onMessageReceived(dispatcher, message);
		if (dispatcher instanceof Client
				&& !"ANY_MSG_TYPE".equals(acceptMessageType())) {
			String small_type = message.getHead().getMsgType();
			if (small_type.endsWith(Client.REQ_TAG)) {
				Client client = (Client) dispatcher;
				try {
					// A clone failure is only printed, and no reply is sent.
					Message rsp = (Message) message.clone();
					buildResponseMessage(rsp);
					client.getSession().send(rsp);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void buildResponseMessage(Message message) {
		buildCommonResponseMessage(message);
	}

	private void buildCommonResponseMessage(Message message) {
		message.getBodies().clear();
		String reqMsgType = message.getHead().getMsgType();
		// Everything from the first "_REQ" onward is replaced: "LOGIN_REQ" becomes "LOGIN_RSP".
		// The msgSeq is not touched.
		String rspMsgType = reqMsgType.substring(0, reqMsgType.indexOf("_REQ"))
				+ Client.RSP_TAG;
		message.getHead().setMsgType(rspMsgType);

		// build body
		Body body = new Body();
		body.setName("RESULT");
		body.setAttribute("Value", "OK");
		body.setAttribute("ErrorCode", "0");
		message.getBodies().add(body);
	}

	@Override
	public Object acceptMessageType() {
		return messageReceiver.acceptMessageType();
	}

}
