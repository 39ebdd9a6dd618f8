/*
 * Typed XMLBeans document whose top-level element is a federation set, read and written as a
 * FederationSetType. The static type field ties the interface to its document schema type. The
 * nested Factory hands that field to the context type loader on every create, parse or
 * validating-stream call and casts the result back to FederationSetDocument. From a document,
 * getFederationSet leads to the FederationSetType, which in turn holds the federation list and the
 * nested federation set list.
 */
package com.minetra.federationset.schema;

import java.io.File;
import java.io.IOException;

import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

public interface FederationSetDocument extends XmlObject {
	/**
	 * Looked up once at interface initialization through this interface's class loader; this is
	 * the document type, a separate handle from the one FederationSetType uses for the element's
	 * content.
	 */
	SchemaType type = (SchemaType) XmlBeans
			.typeSystemForClassLoader(
					FederationSetDocument.class.getClassLoader(),
					"schemaorg_apache_xmlbeans.system.s60A7972FCD9F72CB1B13003C59DA8BAA")
			.resolveHandle("federationset8357doctype");

	/**
	 * On a document made by newInstance, addNewFederationSet creates the root content that this
	 * getter reads.
	 */
	FederationSetType getFederationSet();

	/**
	 * Replaces the root content with the given FederationSetType.
	 */
	void setFederationSet(FederationSetType federationSet);

	/**
	 * Creates the root content and returns it, so the caller can then add the federation list and
	 * nested federation set list.
	 */
	FederationSetType addNewFederationSet();

	/**
	 * Static creation and parsing entry points; each overload without XmlOptions passes null,
	 * which gives the loader's default options.
	 */
	final class Factory {
		public static FederationSetDocument newInstance() {
			// Builds a document of this type from nothing, ready for addNewFederationSet.
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.newInstance(type, null);
		}

		public static FederationSetDocument newInstance(XmlOptions options) {
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.newInstance(type, options);
		}

		/** @param xmlAsString the string value to parse */
		public static FederationSetDocument parse(String xmlAsString)
				throws XmlException {
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.parse(xmlAsString, type, null);
		}

		public static FederationSetDocument parse(String xmlAsString,
				XmlOptions options) throws XmlException {
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.parse(xmlAsString, type, options);
		}

		/** @param file the file from which to load an xml document */
		public static FederationSetDocument parse(File file)
				throws XmlException, IOException {
			// The File, URL, stream and reader overloads also declare IOException because they
			// read from an outside source, while the String, XMLStreamReader and Node overloads
			// declare only XmlException.
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.parse(file, type, null);
		}

		public static FederationSetDocument parse(File file, XmlOptions options)
				throws XmlException, IOException {
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.parse(file, type, options);
		}

		public static FederationSetDocument parse(java.net.URL u)
				throws XmlException, IOException {
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.parse(u, type, null);
		}

		public static FederationSetDocument parse(java.net.URL u,
				XmlOptions options) throws XmlException, IOException {
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.parse(u, type, options);
		}

		public static FederationSetDocument parse(java.io.InputStream is)
				throws XmlException, IOException {
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.parse(is, type, null);
		}

		public static FederationSetDocument parse(java.io.InputStream is,
				XmlOptions options) throws XmlException, IOException {
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.parse(is, type, options);
		}

		public static FederationSetDocument parse(java.io.Reader r)
				throws XmlException, IOException {
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.parse(r, type, null);
		}

		public static FederationSetDocument parse(java.io.Reader r,
				XmlOptions options) throws XmlException, IOException {
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.parse(r, type, options);
		}

		public static FederationSetDocument parse(XMLStreamReader sr)
				throws XmlException {
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.parse(sr, type, null);
		}

		public static FederationSetDocument parse(XMLStreamReader sr,
				XmlOptions options) throws XmlException {
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.parse(sr, type, options);
		}

		public static FederationSetDocument parse(Node node)
				throws XmlException {
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.parse(node, type, null);
		}

		public static FederationSetDocument parse(Node node, XmlOptions options)
				throws XmlException {
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.parse(node, type, options);
		}

		/**
		 * The XMLInputStream overloads can also throw XMLStreamException from the stream they
		 * consume.
		 */
		public static FederationSetDocument parse(XMLInputStream xis)
				throws XmlException, XMLStreamException {
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.parse(xis, type, null);
		}

		public static FederationSetDocument parse(XMLInputStream xis,
				XmlOptions options) throws XmlException, XMLStreamException {
			return (FederationSetDocument) XmlBeans.getContextTypeLoader()
					.parse(xis, type, options);
		}

		/**
		 * Returns a stream that checks the XML against the document type as it is read.
		 */
		public static XMLInputStream newValidatingXMLInputStream(
				XMLInputStream xis) throws XmlException, XMLStreamException {
			return XmlBeans.getContextTypeLoader()
					.newValidatingXMLInputStream(xis, type, null);
		}

		public static XMLInputStream newValidatingXMLInputStream(
				XMLInputStream xis, XmlOptions options) throws XmlException,
				XMLStreamException {
			return XmlBeans.getContextTypeLoader()
					.newValidatingXMLInputStream(xis, type, options);
		}

		private Factory() {
		} // No instance of this class allowed
	}
}
