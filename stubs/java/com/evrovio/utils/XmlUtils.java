/*
 * Stand-in for the maker's com.evrovio.utils library, which can't be had here: only the members
 * that torus2 calls, written from their callers.
 */
package com.evrovio.utils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * DOM parsing and building.
 */
public class XmlUtils {

    public static Document parse(InputStream is) throws SAXException, IOException {
        return newBuilder().parse(is);
    }

    /**
     * An empty document.
     */
    public static Document newDoc() {
        return newBuilder().newDocument();
    }

    /**
     * Appends a child element holding the given text.
     */
    public static void appendTextNode(Element parent, String name, String value) {
        Element elem = parent.getOwnerDocument().createElement(name);
        elem.setTextContent(value);
        parent.appendChild(elem);
    }

    private static DocumentBuilder newBuilder() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            throw new IllegalStateException("No XML parser available", pce);
        }
    }
}
