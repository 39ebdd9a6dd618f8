/*
 * Stand-in for Xindice's DOMParser, which no registry serves: parses XML text into a DOM document
 * with the JDK's parser.
 */
package org.apache.xindice.xml.dom;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DOMParser {

	public static Document toDocument(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
