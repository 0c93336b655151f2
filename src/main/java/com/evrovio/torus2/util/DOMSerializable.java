package com.evrovio.torus2.util;

import org.w3c.dom.Element;

/**
 * Implemented by types that write themselves as DOM elements under a parent.
 */
public interface DOMSerializable {
	
	/**
	 * Appends the node to a given parent node.
	 */
	public Element toDOM(Element parent);
}
