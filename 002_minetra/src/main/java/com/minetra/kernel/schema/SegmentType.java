/*
 * Gives typed XmlBeans access to a segment that holds an ordered, indexed run of FileType entries,
 * a string id, and two optional values: a boolean temp flag and an int version. DatabaseType
 * exposes its segments as instances of this interface, so a database holds segments, and each
 * segment holds files. The optional values pair isSet and unset methods with get and set, so
 * callers can tell an absent value from an explicit false or 0. The static type handle is resolved
 * once, and the Factory methods create or parse segments through the thread's context type loader.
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
import org.apache.xmlbeans.XmlBoolean;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlInt;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlString;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

public interface SegmentType extends XmlObject {
    /**
     * Resolved during interface initialization through SegmentType's class loader; every Factory
     * method passes this one handle to the loader.
     */
    public static final SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(SegmentType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s60A7972FCD9F72CB1B13003C59DA8BAA").resolveHandle("segmenttype4e7dtype");

    /**
     * Under the XmlBeans list convention this view is live, so changes made through it reach the
     * underlying XML, unlike the array from getFileArray.
     */
    List<FileType> getFileList();

    FileType[] getFileArray();

    /**
     * Zero-based position in document order, valid from 0 to sizeOfFileArray()-1.
     */
    FileType getFileArray(int index);

    int sizeOfFileArray();

    /**
     * Replaces all files with the array's contents; an empty array leaves the segment with no
     * files.
     */
    void setFileArray(FileType[] fileTypeArr);

    void setFileArray(int index, FileType fileType);

    /**
     * Inserts an empty file at the position and returns it; with two files, insertNewFile(0) puts
     * the new file first and pushes the old ones to indexes 1 and 2.
     */
    FileType insertNewFile(int index);

    /**
     * Appends an empty file after the last one and returns it for setting path and id.
     */
    FileType addNewFile();

    /**
     * Files after the removed one move down one index.
     */
    void removeFile(int index);

    String getId();

    XmlString xgetId();

    void setId(String str);

    void xsetId(XmlString xmlString);

    /**
     * Returns a primitive, so it gives a boolean even when no temp value is present; call
     * isSetTemp to tell an absent value from an explicit false.
     */
    boolean getTemp();

    XmlBoolean xgetTemp();

    boolean isSetTemp();

    void setTemp(boolean temp);

    void xsetTemp(XmlBoolean xmlBoolean);

    /**
     * Removes the temp value entirely, after which isSetTemp reports false, which differs from
     * storing false.
     */
    void unsetTemp();

    /**
     * A primitive int like getTemp's boolean; use isSetVersion to tell an absent version from one
     * stored as 0.
     */
    int getVersion();

    XmlInt xgetVersion();

    boolean isSetVersion();

    void setVersion(int version);

    void xsetVersion(XmlInt xmlInt);

    /**
     * Drops the version so that isSetVersion reports it absent.
     */
    void unsetVersion();

    public static final class Factory {
        /**
         * Null options mean loader defaults; the new segment starts with no files, and its
         * optional values are not set.
         */
        public static SegmentType newInstance() {
            return (SegmentType) XmlBeans.getContextTypeLoader().newInstance(SegmentType.type, null);
        }

        public static SegmentType newInstance(XmlOptions xmlOptions) {
            return (SegmentType) XmlBeans.getContextTypeLoader().newInstance(SegmentType.type, xmlOptions);
        }

        /**
         * The String is parsed as XML markup, not opened as a path; XmlException reports input
         * that does not parse as a SegmentType.
         */
        public static SegmentType parse(String str) throws XmlException {
            return (SegmentType) XmlBeans.getContextTypeLoader().parse(str, SegmentType.type, (XmlOptions) null);
        }

        public static SegmentType parse(String str, XmlOptions xmlOptions) throws XmlException {
            return (SegmentType) XmlBeans.getContextTypeLoader().parse(str, SegmentType.type, xmlOptions);
        }

        /**
         * File reading adds IOException to the possible XmlException.
         */
        public static SegmentType parse(File file) throws XmlException, IOException {
            return (SegmentType) XmlBeans.getContextTypeLoader().parse(file, SegmentType.type, (XmlOptions) null);
        }

        public static SegmentType parse(File file, XmlOptions xmlOptions) throws XmlException, IOException {
            return (SegmentType) XmlBeans.getContextTypeLoader().parse(file, SegmentType.type, xmlOptions);
        }

        public static SegmentType parse(URL url) throws XmlException, IOException {
            return (SegmentType) XmlBeans.getContextTypeLoader().parse(url, SegmentType.type, (XmlOptions) null);
        }

        public static SegmentType parse(URL url, XmlOptions xmlOptions) throws XmlException, IOException {
            return (SegmentType) XmlBeans.getContextTypeLoader().parse(url, SegmentType.type, xmlOptions);
        }

        public static SegmentType parse(InputStream inputStream) throws XmlException, IOException {
            return (SegmentType) XmlBeans.getContextTypeLoader().parse(inputStream, SegmentType.type, (XmlOptions) null);
        }

        public static SegmentType parse(InputStream inputStream, XmlOptions xmlOptions) throws XmlException, IOException {
            return (SegmentType) XmlBeans.getContextTypeLoader().parse(inputStream, SegmentType.type, xmlOptions);
        }

        public static SegmentType parse(Reader reader) throws XmlException, IOException {
            return (SegmentType) XmlBeans.getContextTypeLoader().parse(reader, SegmentType.type, (XmlOptions) null);
        }

        public static SegmentType parse(Reader reader, XmlOptions xmlOptions) throws XmlException, IOException {
            return (SegmentType) XmlBeans.getContextTypeLoader().parse(reader, SegmentType.type, xmlOptions);
        }

        /**
         * Starts from the StAX reader's current event.
         */
        public static SegmentType parse(XMLStreamReader xMLStreamReader) throws XmlException {
            return (SegmentType) XmlBeans.getContextTypeLoader().parse(xMLStreamReader, SegmentType.type, (XmlOptions) null);
        }

        public static SegmentType parse(XMLStreamReader xMLStreamReader, XmlOptions xmlOptions) throws XmlException {
            return (SegmentType) XmlBeans.getContextTypeLoader().parse(xMLStreamReader, SegmentType.type, xmlOptions);
        }

        /**
         * Builds the segment from an existing DOM node rather than from text.
         */
        public static SegmentType parse(Node node) throws XmlException {
            return (SegmentType) XmlBeans.getContextTypeLoader().parse(node, SegmentType.type, (XmlOptions) null);
        }

        public static SegmentType parse(Node node, XmlOptions xmlOptions) throws XmlException {
            return (SegmentType) XmlBeans.getContextTypeLoader().parse(node, SegmentType.type, xmlOptions);
        }

        public static SegmentType parse(XMLInputStream xMLInputStream) throws XmlException, XMLStreamException {
            return (SegmentType) XmlBeans.getContextTypeLoader().parse(xMLInputStream, SegmentType.type, (XmlOptions) null);
        }

        public static SegmentType parse(XMLInputStream xMLInputStream, XmlOptions xmlOptions) throws XmlException, XMLStreamException {
            return (SegmentType) XmlBeans.getContextTypeLoader().parse(xMLInputStream, SegmentType.type, xmlOptions);
        }

        /**
         * Wraps the stream so its events are checked against SegmentType's schema type as they are
         * pulled.
         */
        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xMLInputStream) throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xMLInputStream, SegmentType.type, (XmlOptions) null);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xMLInputStream, XmlOptions xmlOptions) throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xMLInputStream, SegmentType.type, xmlOptions);
        }

        /**
         * Private so Factory holds only static methods and cannot be instantiated.
         */
        private Factory() {
        }
    }
}
