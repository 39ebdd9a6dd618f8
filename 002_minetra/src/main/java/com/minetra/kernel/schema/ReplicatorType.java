/*
 * Gives typed XmlBeans access to a replicator entry that carries only a string id and no child
 * collection. The static type handle is resolved once, and every Factory method passes it to the
 * thread's context type loader, so XML created or parsed through Factory comes back cast to
 * ReplicatorType. The id is read and written either as a plain Java String or as a typed
 * XmlString. Callers obtain an instance from Factory and then use the four id accessors; no other
 * call order is involved.
 */
package com.minetra.kernel.schema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlString;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

public interface ReplicatorType extends XmlObject {
    /**
     * Resolved through ReplicatorType's class loader when the interface is first initialized; all
     * Factory methods below share this single handle.
     */
    public static final SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(ReplicatorType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s60A7972FCD9F72CB1B13003C59DA8BAA").resolveHandle("replicatortype7d1ftype");

    /**
     * Returns the id as plain text; unlike FileType's numeric id, this one is a String.
     */
    String getId();

    /**
     * Returns the id as the typed XmlString node, for callers that need the schema-level value
     * rather than a Java String.
     */
    XmlString xgetId();

    /**
     * Stores a plain Java String as the id value.
     */
    void setId(String str);

    /**
     * Copies the id from an existing XmlString value rather than from a Java String.
     */
    void xsetId(XmlString xmlString);

    public static final class Factory {
        public static ReplicatorType newInstance() {
            // Null options mean loader defaults; the fresh instance has no id until setId or
            // xsetId is called.
            return (ReplicatorType) XmlBeans.getContextTypeLoader().newInstance(ReplicatorType.type, null);
        }

        public static ReplicatorType newInstance(XmlOptions xmlOptions) {
            return (ReplicatorType) XmlBeans.getContextTypeLoader().newInstance(ReplicatorType.type, xmlOptions);
        }

        /**
         * Parses XML markup held in the String, not a file name; XmlException reports text that
         * cannot be parsed as a ReplicatorType.
         */
        public static ReplicatorType parse(String str) throws XmlException {
            return (ReplicatorType) XmlBeans.getContextTypeLoader().parse(str, ReplicatorType.type, (XmlOptions) null);
        }

        public static ReplicatorType parse(String str, XmlOptions xmlOptions) throws XmlException {
            return (ReplicatorType) XmlBeans.getContextTypeLoader().parse(str, ReplicatorType.type, xmlOptions);
        }

        /**
         * Reading from disk can throw IOException on top of the XmlException for malformed
         * content.
         */
        public static ReplicatorType parse(File file) throws XmlException, IOException {
            return (ReplicatorType) XmlBeans.getContextTypeLoader().parse(file, ReplicatorType.type, (XmlOptions) null);
        }

        public static ReplicatorType parse(File file, XmlOptions xmlOptions) throws XmlException, IOException {
            return (ReplicatorType) XmlBeans.getContextTypeLoader().parse(file, ReplicatorType.type, xmlOptions);
        }

        /**
         * The URL is opened and read by the loader, so IOException covers failures while fetching
         * it.
         */
        public static ReplicatorType parse(URL url) throws XmlException, IOException {
            return (ReplicatorType) XmlBeans.getContextTypeLoader().parse(url, ReplicatorType.type, (XmlOptions) null);
        }

        public static ReplicatorType parse(URL url, XmlOptions xmlOptions) throws XmlException, IOException {
            return (ReplicatorType) XmlBeans.getContextTypeLoader().parse(url, ReplicatorType.type, xmlOptions);
        }

        /**
         * Byte input, so the parser determines the character encoding; the Reader overloads
         * receive characters already decoded.
         */
        public static ReplicatorType parse(InputStream inputStream) throws XmlException, IOException {
            return (ReplicatorType) XmlBeans.getContextTypeLoader().parse(inputStream, ReplicatorType.type, (XmlOptions) null);
        }

        public static ReplicatorType parse(InputStream inputStream, XmlOptions xmlOptions) throws XmlException, IOException {
            return (ReplicatorType) XmlBeans.getContextTypeLoader().parse(inputStream, ReplicatorType.type, xmlOptions);
        }

        public static ReplicatorType parse(Reader reader) throws XmlException, IOException {
            return (ReplicatorType) XmlBeans.getContextTypeLoader().parse(reader, ReplicatorType.type, (XmlOptions) null);
        }

        public static ReplicatorType parse(Reader reader, XmlOptions xmlOptions) throws XmlException, IOException {
            return (ReplicatorType) XmlBeans.getContextTypeLoader().parse(reader, ReplicatorType.type, xmlOptions);
        }

        /**
         * Parsing begins wherever the caller's StAX reader is currently positioned.
         */
        public static ReplicatorType parse(XMLStreamReader xMLStreamReader) throws XmlException {
            return (ReplicatorType) XmlBeans.getContextTypeLoader().parse(xMLStreamReader, ReplicatorType.type, (XmlOptions) null);
        }

        public static ReplicatorType parse(XMLStreamReader xMLStreamReader, XmlOptions xmlOptions) throws XmlException {
            return (ReplicatorType) XmlBeans.getContextTypeLoader().parse(xMLStreamReader, ReplicatorType.type, xmlOptions);
        }

        /**
         * Wraps an existing DOM node as a ReplicatorType instead of reading serialized XML.
         */
        public static ReplicatorType parse(Node node) throws XmlException {
            return (ReplicatorType) XmlBeans.getContextTypeLoader().parse(node, ReplicatorType.type, (XmlOptions) null);
        }

        public static ReplicatorType parse(Node node, XmlOptions xmlOptions) throws XmlException {
            return (ReplicatorType) XmlBeans.getContextTypeLoader().parse(node, ReplicatorType.type, xmlOptions);
        }

        /**
         * XmlBeans' own event stream type; reading it may also throw XMLStreamException.
         */
        public static ReplicatorType parse(XMLInputStream xMLInputStream) throws XmlException, XMLStreamException {
            return (ReplicatorType) XmlBeans.getContextTypeLoader().parse(xMLInputStream, ReplicatorType.type, (XmlOptions) null);
        }

        public static ReplicatorType parse(XMLInputStream xMLInputStream, XmlOptions xmlOptions) throws XmlException, XMLStreamException {
            return (ReplicatorType) XmlBeans.getContextTypeLoader().parse(xMLInputStream, ReplicatorType.type, xmlOptions);
        }

        /**
         * Produces a stream that validates events against ReplicatorType's schema type as they are
         * pulled, rather than returning a parsed object.
         */
        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xMLInputStream) throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xMLInputStream, ReplicatorType.type, (XmlOptions) null);
        }

        /**
         * Same as the overload above but lets the caller supply loader options, for example to
         * gather validation errors.
         */
        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xMLInputStream, XmlOptions xmlOptions) throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xMLInputStream, ReplicatorType.type, xmlOptions);
        }

        /**
         * Private constructor keeps Factory from being instantiated; it only groups the static
         * methods.
         */
        private Factory() {
        }
    }
}
