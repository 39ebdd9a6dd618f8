package com.minetra.federationset.schema;

import java.io.File;
import java.io.IOException;

import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlAnyURI;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlNMTOKEN;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

/**
 * XmlBeans binding for one entry of a federation set: a name and the file it stands for (a
 * federation's bootstrap file or a nested federation set file).
 */
public interface Mapping extends XmlObject {
	/**
	 * The schema type is looked up once, when the interface is loaded, in the type system found
	 * through this interface's class loader. The type system name and the handle must match the
	 * schema resources shipped with the class.
	 */
	SchemaType type = (SchemaType) XmlBeans
			.typeSystemForClassLoader(
					Mapping.class.getClassLoader(),
					"schemaorg_apache_xmlbeans.system.s60A7972FCD9F72CB1B13003C59DA8BAA")
			.resolveHandle("mappingec0btype");

	/**
	 * Plain string form of the name; xgetName gives the same value as a typed NMTOKEN.
	 */
	String getName();

	XmlNMTOKEN xgetName();

	void setName(String name);

	/**
	 * Sets the name from an already typed NMTOKEN value rather than from a plain string.
	 */
	void xsetName(XmlNMTOKEN name);

	/**
	 * Plain string form of the file; xgetFile gives it as a typed anyURI.
	 */
	String getFile();

	XmlAnyURI xgetFile();

	void setFile(String file);

	void xsetFile(XmlAnyURI file);

	/**
	 * Creates and parses instances checked against this schema type through the context type
	 * loader.
	 */
	final class Factory {
		public static Mapping newInstance() {
			// A new empty instance of this type, made with default options.
			return (Mapping) XmlBeans.getContextTypeLoader()
					.newInstance(type, null);
		}

		public static Mapping newInstance(XmlOptions options) {
			return (Mapping) XmlBeans.getContextTypeLoader()
					.newInstance(type, options);
		}

		/** @param xmlAsString the string value to parse */
		public static Mapping parse(String xmlAsString)
				throws XmlException {
			// The whole string must be one document of this type; null options means the defaults.
			return (Mapping) XmlBeans.getContextTypeLoader().parse(
					xmlAsString, type, null);
		}

		public static Mapping parse(String xmlAsString,
				XmlOptions options) throws XmlException {
			return (Mapping) XmlBeans.getContextTypeLoader().parse(
					xmlAsString, type, options);
		}

		/** @param file the file from which to load an xml document */
		public static Mapping parse(File file) throws XmlException,
				IOException {
			// Reads the file as a document of this type; IOException covers a file that cannot be
			// read.
			return (Mapping) XmlBeans.getContextTypeLoader().parse(
					file, type, null);
		}

		public static Mapping parse(File file, XmlOptions options)
				throws XmlException, IOException {
			return (Mapping) XmlBeans.getContextTypeLoader().parse(
					file, type, options);
		}

		public static Mapping parse(java.net.URL u)
				throws XmlException, IOException {
			// Reads the document from the URL; a failed fetch throws IOException.
			return (Mapping) XmlBeans.getContextTypeLoader().parse(
					u, type, null);
		}

		public static Mapping parse(java.net.URL u,
				XmlOptions options) throws XmlException, IOException {
			return (Mapping) XmlBeans.getContextTypeLoader().parse(
					u, type, options);
		}

		public static Mapping parse(java.io.InputStream is)
				throws XmlException, IOException {
			return (Mapping) XmlBeans.getContextTypeLoader().parse(
					is, type, null);
		}

		public static Mapping parse(java.io.InputStream is,
				XmlOptions options) throws XmlException, IOException {
			return (Mapping) XmlBeans.getContextTypeLoader().parse(
					is, type, options);
		}

		public static Mapping parse(java.io.Reader r)
				throws XmlException, IOException {
			return (Mapping) XmlBeans.getContextTypeLoader().parse(
					r, type, null);
		}

		public static Mapping parse(java.io.Reader r,
				XmlOptions options) throws XmlException, IOException {
			return (Mapping) XmlBeans.getContextTypeLoader().parse(
					r, type, options);
		}

		/**
		 * Reads from a javax.xml.stream reader; no IOException is declared.
		 */
		public static Mapping parse(XMLStreamReader sr)
				throws XmlException {
			return (Mapping) XmlBeans.getContextTypeLoader().parse(
					sr, type, null);
		}

		public static Mapping parse(XMLStreamReader sr,
				XmlOptions options) throws XmlException {
			return (Mapping) XmlBeans.getContextTypeLoader().parse(
					sr, type, options);
		}

		/**
		 * Takes the document from a DOM node instead of parsing text.
		 */
		public static Mapping parse(Node node) throws XmlException {
			return (Mapping) XmlBeans.getContextTypeLoader().parse(
					node, type, null);
		}

		public static Mapping parse(Node node, XmlOptions options)
				throws XmlException {
			return (Mapping) XmlBeans.getContextTypeLoader().parse(
					node, type, options);
		}

		/**
		 * XMLInputStream is the XmlBeans stream type, not javax.xml.stream, so it throws the
		 * XmlBeans XMLStreamException.
		 */
		public static Mapping parse(XMLInputStream xis)
				throws XmlException, XMLStreamException {
			return (Mapping) XmlBeans.getContextTypeLoader().parse(
					xis, type, null);
		}

		public static Mapping parse(XMLInputStream xis,
				XmlOptions options) throws XmlException, XMLStreamException {
			return (Mapping) XmlBeans.getContextTypeLoader().parse(
					xis, type, options);
		}

		/**
		 * Wraps the stream so that what it reads is validated against this type.
		 */
		public static XMLInputStream newValidatingXMLInputStream(
				XMLInputStream xis) throws XmlException, XMLStreamException {
			// The stream is returned wrapped, not read, so validation happens as the caller reads
			// it.
			return XmlBeans.getContextTypeLoader()
					.newValidatingXMLInputStream(xis, type, null);
		}

		public static XMLInputStream newValidatingXMLInputStream(
				XMLInputStream xis, XmlOptions options) throws XmlException,
				XMLStreamException {
			return XmlBeans.getContextTypeLoader()
					.newValidatingXMLInputStream(xis, type, options);
		}

		/**
		 * Only holds static methods, so no instance is ever made.
		 */
		private Factory() {
		} // No instance of this class allowed
	}
}
