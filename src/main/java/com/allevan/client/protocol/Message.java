/*
 * A protocol message made of a version that starts as "1.0", one Head and an ordered list of Body
 * elements; the tests render it to XML, parse it back and send it through a Client.
 */
package com.allevan.client.protocol;

import java.util.ArrayList;
import java.util.List;

public class Message implements Cloneable {

	private String version = "1.0";

	private Head head = new Head();

	private List<Body> bodies = new ArrayList<Body>();

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Head getHead() {
		return head;
	}

	public void setHead(Head head) {
		this.head = head;
	}

	/**
	 * Returns the live list, so callers such as the tests add bodies to it directly.
	 */
	public List<Body> getBodies() {
		return bodies;
	}

	/**
	 * The copy has its own head and body list; the bodies themselves are shared.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies the version and the references; the next two lines replace the head
		// and list references.
		Message copy = (Message) super.clone();
		copy.head = head.clone();
		copy.bodies = new ArrayList<Body>(bodies);
		return copy;
	}
}
