/*
 * Typed XMLBeans view of an element holding a repeated federation child, each entry a Mapping,
 * kept in document order. The static type field binds the interface to one schema type. Every
 * Factory method passes that field to the context type loader, so instances created or parsed
 * there come back as FederationListType. Accessors read and edit the federation entries either as
 * a whole list or array, or one position at a time, with sizeOfFederationArray giving the count
 * that bounds the indexes.
 */
package com.minetra.federationset.schema;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

public interface FederationListType extends XmlObject {
	/**
	 * Resolved once when the interface is initialized, by loading the named type system through
	 * this interface's class loader and looking the handle up in it. The Factory casts rely on
	 * this being the schema type that matches this interface.
	 */
	SchemaType type = (SchemaType) XmlBeans
			.typeSystemForClassLoader(
					FederationListType.class.getClassLoader(),
					"schemaorg_apache_xmlbeans.system.s60A7972FCD9F72CB1B13003C59DA8BAA")
			.resolveHandle("federationlisttype5e2etype");

	/**
	 * The list and array forms give the same federation entries in the same order.
	 */
	List<Mapping> getFederationList();

	Mapping[] getFederationArray();

	/**
	 * Positions are zero-based, so valid indexes run from 0 to sizeOfFederationArray() minus one;
	 * with three entries they are 0, 1 and 2.
	 */
	Mapping getFederationArray(int i);

	int sizeOfFederationArray();

	/**
	 * Replaces the whole run of federation entries with the given array, whereas the indexed
	 * overload below changes only the entry at position i.
	 */
	void setFederationArray(Mapping[] federationArray);

	void setFederationArray(int i, Mapping federation);

	/**
	 * insertNewFederation(i) places a new entry at position i, while addNewFederation appends one
	 * after the last entry; both return the new Mapping so the caller can fill it in.
	 */
	Mapping insertNewFederation(int i);

	Mapping addNewFederation();

	/**
	 * Entries after position i move down by one, so a loop that removes several entries by index
	 * must allow for the shift.
	 */
	void removeFederation(int i);

	/**
	 * Static entry points for creating and loading instances; each overload without an XmlOptions
	 * argument passes null, so the loader uses its default options.
	 */
	final class Factory {
		public static FederationListType newInstance() {
			return (FederationListType) XmlBeans.getContextTypeLoader()
					.newInstance(type, null);
		}

		public static FederationListType newInstance(XmlOptions options) {
			return (FederationListType) XmlBeans.getContextTypeLoader()
					.newInstance(type, options);
		}

		/** @param xmlAsString the string value to parse */
		public static FederationListType parse(String xmlAsString)
				throws XmlException {
			// The type argument tells the loader which schema type to produce for the parsed
			// content, and the result is cast to this interface.
			return (FederationListType) XmlBeans.getContextTypeLoader().parse(
					xmlAsString, type, null);
		}

		public static FederationListType parse(String xmlAsString,
				XmlOptions options) throws XmlException {
			return (FederationListType) XmlBeans.getContextTypeLoader().parse(
					xmlAsString, type, options);
		}

		/** @param file the file from which to load an xml document */
		public static FederationListType parse(File file) throws XmlException,
				IOException {
			return (FederationListType) XmlBeans.getContextTypeLoader().parse(
					file, type, null);
		}

		public static FederationListType parse(File file, XmlOptions options)
				throws XmlException, IOException {
			return (FederationListType) XmlBeans.getContextTypeLoader().parse(
					file, type, options);
		}

		public static FederationListType parse(java.net.URL u)
				throws XmlException, IOException {
			return (FederationListType) XmlBeans.getContextTypeLoader().parse(
					u, type, null);
		}

		public static FederationListType parse(java.net.URL u,
				XmlOptions options) throws XmlException, IOException {
			return (FederationListType) XmlBeans.getContextTypeLoader().parse(
					u, type, options);
		}

		public static FederationListType parse(java.io.InputStream is)
				throws XmlException, IOException {
			return (FederationListType) XmlBeans.getContextTypeLoader().parse(
					is, type, null);
		}

		public static FederationListType parse(java.io.InputStream is,
				XmlOptions options) throws XmlException, IOException {
			return (FederationListType) XmlBeans.getContextTypeLoader().parse(
					is, type, options);
		}

		public static FederationListType parse(java.io.Reader r)
				throws XmlException, IOException {
			return (FederationListType) XmlBeans.getContextTypeLoader().parse(
					r, type, null);
		}

		public static FederationListType parse(java.io.Reader r,
				XmlOptions options) throws XmlException, IOException {
			return (FederationListType) XmlBeans.getContextTypeLoader().parse(
					r, type, options);
		}

		public static FederationListType parse(XMLStreamReader sr)
				throws XmlException {
			return (FederationListType) XmlBeans.getContextTypeLoader().parse(
					sr, type, null);
		}

		public static FederationListType parse(XMLStreamReader sr,
				XmlOptions options) throws XmlException {
			return (FederationListType) XmlBeans.getContextTypeLoader().parse(
					sr, type, options);
		}

		public static FederationListType parse(Node node) throws XmlException {
			return (FederationListType) XmlBeans.getContextTypeLoader().parse(
					node, type, null);
		}

		public static FederationListType parse(Node node, XmlOptions options)
				throws XmlException {
			return (FederationListType) XmlBeans.getContextTypeLoader().parse(
					node, type, options);
		}

		public static FederationListType parse(XMLInputStream xis)
				throws XmlException, XMLStreamException {
			return (FederationListType) XmlBeans.getContextTypeLoader().parse(
					xis, type, null);
		}

		public static FederationListType parse(XMLInputStream xis,
				XmlOptions options) throws XmlException, XMLStreamException {
			return (FederationListType) XmlBeans.getContextTypeLoader().parse(
					xis, type, options);
		}

		/**
		 * Wraps the given stream so that reading through it checks the XML against this schema
		 * type.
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
