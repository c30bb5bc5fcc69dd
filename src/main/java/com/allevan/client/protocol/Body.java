package com.allevan.client.protocol;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a message body: its attributes are written in the order they were set, and
 * either its children or its text.
 */
public class Body {

	/**
	 * Rewrites the XML rendered for a body.
	 */
	public interface XmlBuildHandler {
		String onBuild(String xml);
	}

	/**
	 * When set, renderToXml writes what it returns instead of this body's XML.
	 */
	public XmlBuildHandler xmlBuildHandler;

	private String name;

	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	private String text;

	private List<Body> children;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<Body> getChildren() {
		return children;
	}

	public void setChildren(List<Body> children) {
		this.children = children;
	}
}
