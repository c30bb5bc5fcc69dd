/*
 * Holds the five header fields of a protocol message as plain strings, read and written through
 * getters and setters; Message.clone copies it through clone.
 */
package com.allevan.client.protocol;

public class Head implements Cloneable {

	private String msgType;

	private String msgSeq;

	private String from;

	private String to;

	private String keep;

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getMsgSeq() {
		return msgSeq;
	}

	public void setMsgSeq(String msgSeq) {
		this.msgSeq = msgSeq;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getKeep() {
		return keep;
	}

	public void setKeep(String keep) {
		this.keep = keep;
	}

	/**
	 * super.clone copies each field reference, and String is immutable, so a cloned Head can be
	 * changed without touching the original.
	 */
	@Override
	protected Head clone() throws CloneNotSupportedException {
		return (Head) super.clone();
	}
}
