/*
 * Routes each message to the broadcast receiver, if one is set, and then to the single receiver
 * registered under the key that makeRuleKey returns. Receivers are keyed by their
 * acceptMessageType, so the two must produce matching values.
 */
package com.allevan.client;

import com.allevan.client.protocol.Message;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Message dispatcher.
 * 
 * 
 */
public abstract class MessageDispatcher implements DispatchRule {
	private Logger logger = Logger.getLogger("MessageDispatcher");

	private SocketBroadcastReceiver broadcastReceiver = null;

	private ConcurrentHashMap<Object, MessageReceiver> receivers;

	public MessageDispatcher() {
		receivers = new ConcurrentHashMap<Object, MessageReceiver>();
	}

	void dispatch(Message message) {
		if (broadcastReceiver != null) {
			broadcastReceiver.onMessageReceived(this, message);
		}

		Object key = makeRuleKey(message);
		MessageReceiver receiver = receivers.get(key);
		if (receiver != null) {
			receiver.onMessageReceived(this, message);
		} else {
			// Assumes the key is a String. An unmatched request is only logged, while unmatched
			// responses are ignored silently.
			if (((String) key).endsWith(Client.REQ_TAG)) {
				logger.warning("no specify MessageReceiver for matching this Request:"
						+ key);
			}
		}
	}

	public void registerMessageReceiver(MessageReceiver receiver) {
		// Holds one receiver per type: registering a second receiver with the same type replaces
		// the first.
		receivers.put(receiver.acceptMessageType(), receiver);
	}

	public void unregisterMessageReceiver(MessageReceiver receiver) {
		receivers.remove(receiver.acceptMessageType());
	}

	public void unregisterAllMessageReceiver() {
		receivers.clear();
	}

	public void registerBroadcastReceiver(SocketBroadcastReceiver broadcastReceiver) {
		this.broadcastReceiver = broadcastReceiver;
	}
}
