package com.allevan.client;

import com.allevan.client.protocol.Message;

public interface DispatchRule {

	/**
	 * The key a message is dispatched by, matched against MessageReceiver.acceptMessageType().
	 */
	Object makeRuleKey(Message message);
}
