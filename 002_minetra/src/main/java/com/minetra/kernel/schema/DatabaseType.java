/*
 * Gives typed XmlBeans access to a database entry that holds a name and an ordered, indexed run of
 * SegmentType children, each of which carries its own FileType entries. The static type handle is
 * resolved once, and every Factory method passes it to the thread's context type loader, so new or
 * parsed XML comes back as a DatabaseType. Callers get an instance from Factory first. They then
 * read or change segments by position or through the list view, and read or change the name either
 * as a plain String or as a typed XmlString.
 */
package com.minetra.kernel.schema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.List;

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

public interface DatabaseType extends XmlObject {
    /**
     * Resolved during interface initialization from the type system visible to DatabaseType's own
     * class loader; all Factory methods below hand this one handle to the loader, so every
     * instance they return shares the same schema type.
     */
    public static final SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(DatabaseType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s60A7972FCD9F72CB1B13003C59DA8BAA").resolveHandle("databasetype3c83type");

    /**
     * Under the XmlBeans list convention this is a live view, so adding or removing through it
     * changes the underlying XML, whereas getSegmentArray hands back a separate array.
     */
    List<SegmentType> getSegmentList();

    SegmentType[] getSegmentArray();

    /**
     * Positions are zero-based in document order and match getSegmentArray and sizeOfSegmentArray;
     * an index from 0 to sizeOfSegmentArray()-1 names an existing segment.
     */
    SegmentType getSegmentArray(int index);

    int sizeOfSegmentArray();

    /**
     * Replaces the whole run of segments with the array's contents, so passing an empty array
     * leaves the database with no segments.
     */
    void setSegmentArray(SegmentType[] segmentTypeArr);

    void setSegmentArray(int index, SegmentType segmentType);

    /**
     * Creates an empty segment at the given position and returns it for the caller to fill; for
     * example, with three segments, insertNewSegment(1) makes the new one second and moves the old
     * second to index 2.
     */
    SegmentType insertNewSegment(int index);

    /**
     * Appends an empty segment after the last one; the returned object is the caller's handle for
     * setting its id and files.
     */
    SegmentType addNewSegment();

    /**
     * Later segments shift down by one, so indexes held from before the call point one place
     * further on.
     */
    void removeSegment(int index);

    String getName();

    /**
     * Returns the name as a typed XmlString node rather than a Java String, which lets callers
     * inspect or copy the schema-typed value itself.
     */
    XmlString xgetName();

    void setName(String str);

    void xsetName(XmlString xmlString);

    public static final class Factory {
        public static DatabaseType newInstance() {
            // Passing null options makes the loader use its defaults; the result is an empty
            // instance not read from any input.
            return (DatabaseType) XmlBeans.getContextTypeLoader().newInstance(DatabaseType.type, null);
        }

        public static DatabaseType newInstance(XmlOptions xmlOptions) {
            return (DatabaseType) XmlBeans.getContextTypeLoader().newInstance(DatabaseType.type, xmlOptions);
        }

        /**
         * The String is XML text, not a path; XmlException reports input that cannot be parsed as
         * this type.
         */
        public static DatabaseType parse(String str) throws XmlException {
            return (DatabaseType) XmlBeans.getContextTypeLoader().parse(str, DatabaseType.type, (XmlOptions) null);
        }

        public static DatabaseType parse(String str, XmlOptions xmlOptions) throws XmlException {
            return (DatabaseType) XmlBeans.getContextTypeLoader().parse(str, DatabaseType.type, xmlOptions);
        }

        /**
         * Reading the file can fail with IOException in addition to the XmlException raised for
         * bad XML content.
         */
        public static DatabaseType parse(File file) throws XmlException, IOException {
            return (DatabaseType) XmlBeans.getContextTypeLoader().parse(file, DatabaseType.type, (XmlOptions) null);
        }

        public static DatabaseType parse(File file, XmlOptions xmlOptions) throws XmlException, IOException {
            return (DatabaseType) XmlBeans.getContextTypeLoader().parse(file, DatabaseType.type, xmlOptions);
        }

        public static DatabaseType parse(URL url) throws XmlException, IOException {
            return (DatabaseType) XmlBeans.getContextTypeLoader().parse(url, DatabaseType.type, (XmlOptions) null);
        }

        public static DatabaseType parse(URL url, XmlOptions xmlOptions) throws XmlException, IOException {
            return (DatabaseType) XmlBeans.getContextTypeLoader().parse(url, DatabaseType.type, xmlOptions);
        }

        public static DatabaseType parse(InputStream inputStream) throws XmlException, IOException {
            return (DatabaseType) XmlBeans.getContextTypeLoader().parse(inputStream, DatabaseType.type, (XmlOptions) null);
        }

        public static DatabaseType parse(InputStream inputStream, XmlOptions xmlOptions) throws XmlException, IOException {
            return (DatabaseType) XmlBeans.getContextTypeLoader().parse(inputStream, DatabaseType.type, xmlOptions);
        }

        public static DatabaseType parse(Reader reader) throws XmlException, IOException {
            return (DatabaseType) XmlBeans.getContextTypeLoader().parse(reader, DatabaseType.type, (XmlOptions) null);
        }

        public static DatabaseType parse(Reader reader, XmlOptions xmlOptions) throws XmlException, IOException {
            return (DatabaseType) XmlBeans.getContextTypeLoader().parse(reader, DatabaseType.type, xmlOptions);
        }

        /**
         * Reads from a StAX reader positioned by the caller, so parsing starts at wherever that
         * reader currently stands.
         */
        public static DatabaseType parse(XMLStreamReader xMLStreamReader) throws XmlException {
            return (DatabaseType) XmlBeans.getContextTypeLoader().parse(xMLStreamReader, DatabaseType.type, (XmlOptions) null);
        }

        public static DatabaseType parse(XMLStreamReader xMLStreamReader, XmlOptions xmlOptions) throws XmlException {
            return (DatabaseType) XmlBeans.getContextTypeLoader().parse(xMLStreamReader, DatabaseType.type, xmlOptions);
        }

        public static DatabaseType parse(Node node) throws XmlException {
            return (DatabaseType) XmlBeans.getContextTypeLoader().parse(node, DatabaseType.type, (XmlOptions) null);
        }

        public static DatabaseType parse(Node node, XmlOptions xmlOptions) throws XmlException {
            return (DatabaseType) XmlBeans.getContextTypeLoader().parse(node, DatabaseType.type, xmlOptions);
        }

        public static DatabaseType parse(XMLInputStream xMLInputStream) throws XmlException, XMLStreamException {
            return (DatabaseType) XmlBeans.getContextTypeLoader().parse(xMLInputStream, DatabaseType.type, (XmlOptions) null);
        }

        public static DatabaseType parse(XMLInputStream xMLInputStream, XmlOptions xmlOptions) throws XmlException, XMLStreamException {
            return (DatabaseType) XmlBeans.getContextTypeLoader().parse(xMLInputStream, DatabaseType.type, xmlOptions);
        }

        /**
         * Wraps the stream so its events are checked against DatabaseType's schema type as they
         * are pulled, instead of producing a parsed object.
         */
        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xMLInputStream) throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xMLInputStream, DatabaseType.type, (XmlOptions) null);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xMLInputStream, XmlOptions xmlOptions) throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xMLInputStream, DatabaseType.type, xmlOptions);
        }

        /**
         * Private so Factory cannot be instantiated and serves only as a holder for the static
         * creation and parsing methods.
         */
        private Factory() {
        }
    }
}
