/*
 * Typed XMLBeans view of a federation set's content: one federation list of Mapping entries and
 * one nested federation set list. The type field binds the interface to a schema type. The nested
 * Factory passes that field to the context type loader on every newInstance, parse and
 * validating-stream call and casts the result back to FederationSetType. Each of the two children
 * has a get, a set and an addNew method, so a caller can read an existing list, replace it, or
 * create it before filling it in.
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

public interface FederationSetType extends XmlObject {
	/**
	 * Resolved at interface initialization through this interface's class loader, from the same
	 * type system name that the list and document types use.
	 */
	SchemaType type = (SchemaType) XmlBeans
			.typeSystemForClassLoader(
					FederationSetType.class.getClassLoader(),
					"schemaorg_apache_xmlbeans.system.s60A7972FCD9F72CB1B13003C59DA8BAA")
			.resolveHandle("federationsettype644ctype");

	/**
	 * Reads the federation list child; on content built by newInstance, addNewFederationList
	 * creates it first.
	 */
	FederationListType getFederationList();

	/**
	 * Replaces the federation list child with the given value.
	 */
	void setFederationList(FederationListType federationList);

	/**
	 * Creates the federation list child and returns it; its entries are then added through
	 * FederationListType.addNewFederation.
	 */
	FederationListType addNewFederationList();

	/**
	 * Counterpart of the federation list for nested federation sets, with the same get, set and
	 * addNew pattern.
	 */
	NestedFederationSetListType getNestedFederationSetList();

	/**
	 * Replaces the nested federation set list child with the given value.
	 */
	void setNestedFederationSetList(
			NestedFederationSetListType nestedFederationSetList);

	/**
	 * Creates the nested federation set list child and returns it for the caller to fill.
	 */
	NestedFederationSetListType addNewNestedFederationSetList();

	/**
	 * Static creation and parsing entry points; each overload without XmlOptions passes null, so
	 * the loader uses its default options.
	 */
	final class Factory {
		public static FederationSetType newInstance() {
			return (FederationSetType) XmlBeans.getContextTypeLoader()
					.newInstance(type, null);
		}

		public static FederationSetType newInstance(XmlOptions options) {
			return (FederationSetType) XmlBeans.getContextTypeLoader()
					.newInstance(type, options);
		}

		/** @param xmlAsString the string value to parse */
		public static FederationSetType parse(String xmlAsString)
				throws XmlException {
			// Parses the text as this element type and casts the result to FederationSetType;
			// malformed input surfaces as XmlException.
			return (FederationSetType) XmlBeans.getContextTypeLoader().parse(
					xmlAsString, type, null);
		}

		public static FederationSetType parse(String xmlAsString,
				XmlOptions options) throws XmlException {
			return (FederationSetType) XmlBeans.getContextTypeLoader().parse(
					xmlAsString, type, options);
		}

		/** @param file the file from which to load an xml document */
		public static FederationSetType parse(File file) throws XmlException,
				IOException {
			return (FederationSetType) XmlBeans.getContextTypeLoader().parse(
					file, type, null);
		}

		/**
		 * Reading from a file can fail with IOException as well as XmlException, so both are
		 * declared.
		 */
		public static FederationSetType parse(File file, XmlOptions options)
				throws XmlException, IOException {
			return (FederationSetType) XmlBeans.getContextTypeLoader().parse(
					file, type, options);
		}

		public static FederationSetType parse(java.net.URL u)
				throws XmlException, IOException {
			return (FederationSetType) XmlBeans.getContextTypeLoader().parse(u,
					type, null);
		}

		public static FederationSetType parse(java.net.URL u, XmlOptions options)
				throws XmlException, IOException {
			return (FederationSetType) XmlBeans.getContextTypeLoader().parse(u,
					type, options);
		}

		public static FederationSetType parse(java.io.InputStream is)
				throws XmlException, IOException {
			return (FederationSetType) XmlBeans.getContextTypeLoader().parse(
					is, type, null);
		}

		public static FederationSetType parse(java.io.InputStream is,
				XmlOptions options) throws XmlException, IOException {
			return (FederationSetType) XmlBeans.getContextTypeLoader().parse(
					is, type, options);
		}

		public static FederationSetType parse(java.io.Reader r)
				throws XmlException, IOException {
			return (FederationSetType) XmlBeans.getContextTypeLoader().parse(r,
					type, null);
		}

		public static FederationSetType parse(java.io.Reader r,
				XmlOptions options) throws XmlException, IOException {
			return (FederationSetType) XmlBeans.getContextTypeLoader().parse(r,
					type, options);
		}

		public static FederationSetType parse(XMLStreamReader sr)
				throws XmlException {
			return (FederationSetType) XmlBeans.getContextTypeLoader().parse(
					sr, type, null);
		}

		public static FederationSetType parse(XMLStreamReader sr,
				XmlOptions options) throws XmlException {
			return (FederationSetType) XmlBeans.getContextTypeLoader().parse(
					sr, type, options);
		}

		public static FederationSetType parse(Node node) throws XmlException {
			return (FederationSetType) XmlBeans.getContextTypeLoader().parse(
					node, type, null);
		}

		public static FederationSetType parse(Node node, XmlOptions options)
				throws XmlException {
			return (FederationSetType) XmlBeans.getContextTypeLoader().parse(
					node, type, options);
		}

		public static FederationSetType parse(XMLInputStream xis)
				throws XmlException, XMLStreamException {
			return (FederationSetType) XmlBeans.getContextTypeLoader().parse(
					xis, type, null);
		}

		public static FederationSetType parse(XMLInputStream xis,
				XmlOptions options) throws XmlException, XMLStreamException {
			return (FederationSetType) XmlBeans.getContextTypeLoader().parse(
					xis, type, options);
		}

		/**
		 * Returns a stream that checks the XML against this schema type as it is read.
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
