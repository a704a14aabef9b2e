/*
 * A parsed XML element kept as a serializable tree of a name, a text value, string attributes and
 * child elements. Attributes and children are created on the first set or add. Typed getters
 * convert attribute text on each read and return a fallback when the attribute is absent.
 */
package com.telvolin.mtsonline.paper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XmlNode implements Serializable{
	private String name;
	private String value;
	private HashMap<String, String> attributes;
	private List<XmlNode> children;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getAttribute(String key) {
		if (attributes != null && attributes.containsKey(key))
			return attributes.get(key);
		return null;
	}
	
	public String getAttribute(String key, String defaultValue) {
		if (attributes != null && attributes.containsKey(key))
			return attributes.get(key);
		return defaultValue;
	}
	
	/**
	 * Text that is present but not numeric makes Long.valueOf throw NumberFormatException; the
	 * fallback applies only when the key is absent. The int getters behave the same way.
	 */
	public long getLong(String key) {
		if (attributes != null && attributes.containsKey(key))
			return Long.valueOf(attributes.get(key));
		return 0;
	}
	
	public long getLong(String key,long value) {
		if (attributes != null && attributes.containsKey(key))
			return Long.valueOf(attributes.get(key));
		return value;
	}
	
	public int getInt(String key) {
		if (attributes != null && attributes.containsKey(key))
			return Integer.valueOf(attributes.get(key));
		return 0;
	}
	
	public int getInt(String key, int value) {
		if (attributes != null && attributes.containsKey(key))
			return Integer.valueOf(attributes.get(key));
		return value;
	}
	
	public boolean getBoolean(String key, boolean value) {
		if (attributes != null && attributes.containsKey(key)) {
			try {
				
				// Numeric text counts as true when non-zero, so 0 gives false and 3 gives true.
				// Other text falls to Boolean.valueOf, which is true only for "true" in any letter
				// case, so "yes" gives false.
				value = Integer.valueOf(attributes.get(key)) != 0;
			} catch (Exception e) {
				try {
					value = Boolean.valueOf(attributes.get(key));
				} catch (Exception ee) {
				}
			}
		}
		return value;
	}

	public void setAttribute(String key, String value) {
		if (attributes == null)
			attributes = new HashMap<String, String>();
		attributes.put(key, value);
	}

	public XmlNode(String name) {
		super();
		this.name = name;
	}

	public void addChild(XmlNode child) {
		if (this.children == null)
			this.children = new ArrayList<XmlNode>();
		this.children.add(child);
	}

	public List<XmlNode> getChildren() {
		// With no children yet, a new empty list is returned, so adding to it does not attach
		// anything to this node.
		return this.children == null ? new ArrayList<XmlNode>() : this.children;
	}

	public List<XmlNode> getChildrenNamed(String name) {
		if (this.children == null)
			return new ArrayList<XmlNode>();
		else {
			List<XmlNode> list = new ArrayList<XmlNode>();
			for (XmlNode child : this.children) {
				if (child.name.equals(name))
					list.add(child);
			}
			return list;
		}
	}

	@Override
	public String toString() {
		return this.name;
	}
}
