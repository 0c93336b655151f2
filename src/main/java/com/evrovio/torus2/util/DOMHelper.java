/*
 * Static helpers that create, find and update elements in a W3C DOM tree, sharing no state between
 * calls. Most lookups scan only the direct children of a base element and compare tag names
 * exactly. getFirstElemWithAttr and getFirstElementText instead search the whole subtree with
 * getElementsByTagName. setUniqueChild repeats the child scan so that one text child is left,
 * updated in place or appended.
 */
package com.evrovio.torus2.util;

import com.evrovio.utils.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMHelper {

	public static Element createChild(Element parent, String nodeName) {
		// With a null parent, a new document is made and the element becomes its root; otherwise
		// the element joins the parent's document.
		Document owner = parent != null ?
			parent.getOwnerDocument() :
			XmlUtils.newDoc();
		
		Element elem = owner.createElement(nodeName);
		if (parent == null)
			owner.appendChild(elem);
		else
			parent.appendChild(elem);
		return elem;
	}
	
	/**
	 * Returns the direct descendant element node with
	 * the given name.
	 */
	public static Element getFirstChildByName(Element base, String name) {
		NodeList children = base.getChildNodes();
		for (int i=0; i<children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element elem = (Element)child;
				// The comparison is case-sensitive and uses the qualified tag name, so a prefixed
				// element matches only with its prefix.
				if (elem.getTagName().equals(name))
					return elem;
			}
		}
		return null;
	}
	
	public static String getFirstChildText(Element base, String name) {
		Element child = getFirstChildByName(base, name);
		// A missing child gives null, which tells it apart from an empty child, whose trimmed text
		// is "".
		return child != null ? child.getTextContent().trim() : null;
	}
	
	public static List<Element> getChildrenByName(Element base, String name) {
		List<Element> elems = new ArrayList<Element>();
		NodeList children = base.getChildNodes();
		for (int i=0; i<children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element elem = (Element)child;
				if (elem.getTagName().equals(name))
					elems.add(elem);
			}
		}
		return elems;
	}
	
	/**
	 * Appends a child element with a single text node.
	 * If the child element is present multiple times
	 * the value is set for the first instance and all
	 * others are removed. 
	 */
	public static void setUniqueChild(Element base, String name, String value) {
		NodeList children = base.getChildNodes();
		boolean set = false;
		for (int i=0; i<children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element elem = (Element)child;
				if (elem.getTagName().equals(name)) {
					if (!set) {
						elem.setTextContent(value);
						set = true;
					} else {
						base.removeChild(child);
						// the node list is live, so the next node now sits at index i
						i--;
					}
				}
			}
		}
		// The append runs only when no matching child existed.
		if (!set)
			XmlUtils.appendTextNode(base, name, value);
	}
	
	public static Element getFirstElemWithAttr(Element base, String elemName, String attrName, String attrVal) {
		NodeList elems = base.getElementsByTagName(elemName);
		for (int i=0; i<elems.getLength(); i++) {
			Element l = (Element)elems.item(i);
			// Attribute values match without regard to case, and attrVal must not be null because
			// the call is made on it.
			if (attrVal.equalsIgnoreCase(l.getAttribute(attrName))) {
				return l;
			}
		}
		return null;
	}
	
	public static String getFirstElementText(Element base, String elemName) {
		NodeList el = base.getElementsByTagName(elemName);
		// Text comes back only when exactly one descendant matches in the subtree; none or several
		// give null.
		if (el != null && el.getLength() == 1)
			return el.item(0).getTextContent().trim();
		return null;	
	}
}
