/*
 * Contract for objects that write themselves out through an XMLWriter.
 */
package com.evrovio.torus2.util;

public interface XMLSerializable {
	public void toXML(XMLWriter w);
}
