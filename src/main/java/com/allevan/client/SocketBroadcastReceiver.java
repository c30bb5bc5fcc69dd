package com.allevan.client;

import com.allevan.client.protocol.Message;

/**
 * Gets every dispatched message, whatever its type.
 */
public interface SocketBroadcastReceiver {

	void onMessageReceived(MessageDispatcher dispatcher, Message message);
}
