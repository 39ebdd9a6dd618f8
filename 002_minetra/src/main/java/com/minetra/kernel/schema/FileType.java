/*
 * Gives typed XmlBeans access to a file entry made of a path held as an XML anyURI and an integer
 * id; SegmentType exposes its ordered files as instances of this interface. The static type handle
 * is resolved once, and each Factory method passes it to the thread's context type loader to
 * create or parse a FileType. Both fields come in two forms: a plain Java value, and an XmlBeans
 * typed value (XmlAnyURI or XmlInt).
 */
package com.minetra.kernel.schema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlAnyURI;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlInt;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

public interface FileType extends XmlObject {
    /**
     * Looked up once when the interface initializes, through FileType's own class loader; the
     * Factory methods reuse this handle so the loader knows which schema type to build or parse.
     */
    public static final SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(FileType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s60A7972FCD9F72CB1B13003C59DA8BAA").resolveHandle("filetype64a2type");

    /**
     * The plain-String form of the anyURI path; use xgetPath when the schema-typed value itself is
     * needed.
     */
    String getPath();

    XmlAnyURI xgetPath();

    /**
     * Takes any String; as xsetPath shows, the value is held as an XML anyURI, so what counts as a
     * valid path comes from that schema type, not from this signature.
     */
    void setPath(String str);

    void xsetPath(XmlAnyURI xmlAnyURI);

    /**
     * Returns the id as a primitive int, so the Java value cannot be null; xgetId gives the typed
     * XmlInt node instead.
     */
    int getId();

    XmlInt xgetId();

    void setId(int id);

    /**
     * Sets the id from a typed XmlInt, copying its schema value rather than converting from a Java
     * int.
     */
    void xsetId(XmlInt xmlInt);

    public static final class Factory {
        public static FileType newInstance() {
            // With null options the loader uses its defaults and returns a FileType with no path
            // or id filled in yet.
            return (FileType) XmlBeans.getContextTypeLoader().newInstance(FileType.type, null);
        }

        public static FileType newInstance(XmlOptions xmlOptions) {
            return (FileType) XmlBeans.getContextTypeLoader().newInstance(FileType.type, xmlOptions);
        }

        /**
         * Treats the String as XML markup to parse, not as a path to a file; XmlException signals
         * input that cannot be parsed as a FileType.
         */
        public static FileType parse(String str) throws XmlException {
            return (FileType) XmlBeans.getContextTypeLoader().parse(str, FileType.type, (XmlOptions) null);
        }

        public static FileType parse(String str, XmlOptions xmlOptions) throws XmlException {
            return (FileType) XmlBeans.getContextTypeLoader().parse(str, FileType.type, xmlOptions);
        }

        /**
         * Besides XmlException for bad content, IOException can arise while the file itself is
         * read.
         */
        public static FileType parse(File file) throws XmlException, IOException {
            return (FileType) XmlBeans.getContextTypeLoader().parse(file, FileType.type, (XmlOptions) null);
        }

        public static FileType parse(File file, XmlOptions xmlOptions) throws XmlException, IOException {
            return (FileType) XmlBeans.getContextTypeLoader().parse(file, FileType.type, xmlOptions);
        }

        public static FileType parse(URL url) throws XmlException, IOException {
            return (FileType) XmlBeans.getContextTypeLoader().parse(url, FileType.type, (XmlOptions) null);
        }

        public static FileType parse(URL url, XmlOptions xmlOptions) throws XmlException, IOException {
            return (FileType) XmlBeans.getContextTypeLoader().parse(url, FileType.type, xmlOptions);
        }

        /**
         * The stream supplies raw bytes, so the XML parser works out the character encoding
         * itself, unlike the Reader overloads, which receive characters already decoded.
         */
        public static FileType parse(InputStream inputStream) throws XmlException, IOException {
            return (FileType) XmlBeans.getContextTypeLoader().parse(inputStream, FileType.type, (XmlOptions) null);
        }

        public static FileType parse(InputStream inputStream, XmlOptions xmlOptions) throws XmlException, IOException {
            return (FileType) XmlBeans.getContextTypeLoader().parse(inputStream, FileType.type, xmlOptions);
        }

        public static FileType parse(Reader reader) throws XmlException, IOException {
            return (FileType) XmlBeans.getContextTypeLoader().parse(reader, FileType.type, (XmlOptions) null);
        }

        public static FileType parse(Reader reader, XmlOptions xmlOptions) throws XmlException, IOException {
            return (FileType) XmlBeans.getContextTypeLoader().parse(reader, FileType.type, xmlOptions);
        }

        /**
         * Consumes events from a StAX reader starting at its current position.
         */
        public static FileType parse(XMLStreamReader xMLStreamReader) throws XmlException {
            return (FileType) XmlBeans.getContextTypeLoader().parse(xMLStreamReader, FileType.type, (XmlOptions) null);
        }

        public static FileType parse(XMLStreamReader xMLStreamReader, XmlOptions xmlOptions) throws XmlException {
            return (FileType) XmlBeans.getContextTypeLoader().parse(xMLStreamReader, FileType.type, xmlOptions);
        }

        /**
         * Builds a FileType from an existing DOM node instead of from serialized text.
         */
        public static FileType parse(Node node) throws XmlException {
            return (FileType) XmlBeans.getContextTypeLoader().parse(node, FileType.type, (XmlOptions) null);
        }

        public static FileType parse(Node node, XmlOptions xmlOptions) throws XmlException {
            return (FileType) XmlBeans.getContextTypeLoader().parse(node, FileType.type, xmlOptions);
        }

        /**
         * Uses XmlBeans' own XMLInputStream event type, which may also raise XMLStreamException
         * while events are read.
         */
        public static FileType parse(XMLInputStream xMLInputStream) throws XmlException, XMLStreamException {
            return (FileType) XmlBeans.getContextTypeLoader().parse(xMLInputStream, FileType.type, (XmlOptions) null);
        }

        public static FileType parse(XMLInputStream xMLInputStream, XmlOptions xmlOptions) throws XmlException, XMLStreamException {
            return (FileType) XmlBeans.getContextTypeLoader().parse(xMLInputStream, FileType.type, xmlOptions);
        }

        /**
         * Returns a wrapping stream that checks each event against FileType's schema type as the
         * caller pulls it.
         */
        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xMLInputStream) throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xMLInputStream, FileType.type, (XmlOptions) null);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xMLInputStream, XmlOptions xmlOptions) throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xMLInputStream, FileType.type, xmlOptions);
        }

        /**
         * Blocks instantiation so Factory stays a bag of static methods.
         */
        private Factory() {
        }
    }
}
