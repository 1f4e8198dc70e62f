package com.branenia.sdk.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of an XML document: its name, text, attributes, parent and children.
 */
public class XmlElement {

	private String name;
	private String value;
	private XmlElement parent;
	private final Map<String, String> attributes = new HashMap<String, String>();
	private final List<XmlElement> children = new ArrayList<XmlElement>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public XmlElement getParent() {
		return parent;
	}

	public String getAttribute(String attributeName) {
		return attributes.get(attributeName);
	}

	public void addAttribute(String attributeName, String attributeValue) {
		attributes.put(attributeName, attributeValue);
	}

	public void add(XmlElement child) {
		child.parent = this;
		children.add(child);
	}

	/** Whether a child has this name. */
	public boolean has(String childName) {
		return get(childName) != null;
	}

	/** The first child of this name, or null. */
	public XmlElement get(String childName) {
		for (XmlElement child : children) {
			if (child.name.equals(childName)) {
				return child;
			}
		}
		return null;
	}

	/** The child at this position. */
	public XmlElement get(int index) {
		return children.get(index);
	}
}
