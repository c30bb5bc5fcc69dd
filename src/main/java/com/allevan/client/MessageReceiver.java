package com.allevan.client;

import com.allevan.client.protocol.Message;

/**
 * Gets the messages whose rule key (in Client, the message type) equals acceptMessageType().
 */
public interface MessageReceiver {

	void onMessageReceived(MessageDispatcher dispatcher, Message message);

	Object acceptMessageType();
}
