/*
 * Declares the typed view of the server element: an optional single log child, two repeating child
 * sequences (replicator and database), and four attributes (version, pagesize, license, passwd).
 * The element accessors come in get, set and addNew forms. The repeating children can be read as a
 * List, as a whole array or by position, and can be changed in place through insertNew, addNew and
 * remove. Each attribute has a plain getter and setter for Java values, plus an x-prefixed pair
 * for the schema-typed value. The nested Factory mirrors the one on ServerDocument but targets
 * this type, so it parses a fragment rooted at this type rather than a full document.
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
import org.apache.xmlbeans.XmlToken;
import org.apache.xmlbeans.XmlUnsignedShort;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

public interface ServerType extends XmlObject {
    /**
     * Resolved from the same type system as ServerDocument, by its own handle, so both types come
     * from one compiled schema.
     */
    final static SchemaType type = (SchemaType)
            XmlBeans.typeSystemForClassLoader(
                    ServerType.class.getClassLoader(),
                    "schemaorg_apache_xmlbeans.system.s60A7972FCD9F72CB1B13003C59DA8BAA"
            ).resolveHandle("servertype1d7btype");

    /**
     * Returns the single log child element.
     */
    LogType getLog();

    void setLog(LogType log);

    /**
     * Creates and returns a new empty log child, to be filled in place.
     */
    LogType addNewLog();

    /**
     * The replicator children can be read three ways: as a List, as an array of all of them, or
     * one at a time by position among replicator elements.
     */
    List<ReplicatorType> getReplicatorList();

    ReplicatorType[] getReplicatorArray();

    ReplicatorType getReplicatorArray(int i);

    /**
     * Gives the current count of replicator children, which is the bound for the indexed accessors
     * below.
     */
    int sizeOfReplicatorArray();

    /**
     * Replaces the whole replicator sequence with the given array.
     */
    void setReplicatorArray(ReplicatorType[] type);

    void setReplicatorArray(int i, ReplicatorType type);

    /**
     * insertNewReplicator places a new empty element at the given position, while addNewReplicator
     * appends one after the last.
     */
    ReplicatorType insertNewReplicator(int i);

    ReplicatorType addNewReplicator();

    void removeReplicator(int i);

    /**
     * Database children use the same pattern as replicator: a List, an array, indexed access,
     * insert, append and remove.
     */
    List<DatabaseType> getDatabaseList();

    DatabaseType[] getDatabaseArray();

    DatabaseType getDatabaseArray(int i);

    int sizeOfDatabaseArray();

    void setDatabaseArray(DatabaseType[] type);

    void setDatabaseArray(int i, DatabaseType type);

    DatabaseType insertNewDatabase(int i);

    DatabaseType addNewDatabase();

    void removeDatabase(int i);

    /**
     * getVersion and setVersion work with a plain String. xgetVersion and xsetVersion work with
     * the XmlToken schema value instead.
     */
    String getVersion();

    XmlToken xgetVersion();

    void setVersion(String version);

    void xsetVersion(XmlToken version);

    /**
     * The schema type is xs:unsignedShort, whose valid range is 0 to 65535, but the plain
     * accessors use int. So setPagesize accepts values that would not validate as an unsigned
     * short, for example 70000 or -1.
     */
    int getPagesize();

    /**
     * Exposes pagesize as its schema value, XmlUnsignedShort.
     */
    XmlUnsignedShort xgetPagesize();

    void setPagesize(int pagesize);

    void xsetPagesize(XmlUnsignedShort pagesize);

    /**
     * license is an XmlToken attribute with the same plain and x-prefixed accessor pairs as
     * version.
     */
    String getLicense();

    XmlToken xgetLicense();

    void setLicense(String license);

    void xsetLicense(XmlToken license);

    /**
     * passwd is held as an XmlToken attribute, with the same plain and x-prefixed accessor pairs
     * as version.
     */
    String getPasswd();

    XmlToken xgetPasswd();

    void setPasswd(String passwd);

    void xsetPasswd(XmlToken passwd);

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory {
        /**
         * Creates an empty server element that stands on its own, outside any ServerDocument.
         */
        public static ServerType newInstance() {
            return (ServerType)
                    XmlBeans.getContextTypeLoader().newInstance(type, null);
        }

        public static ServerType newInstance(XmlOptions options) {
            return (ServerType)
                    XmlBeans.getContextTypeLoader().newInstance(type, options);
        }

        /**
         * @param xmlAsString the string value to parse
         */
        public static ServerType parse(String xmlAsString)
                throws XmlException {
            // Parses the text against this element type instead of the document type, so the
            // result is a ServerType and not a ServerDocument.
            return (ServerType)
                    XmlBeans.getContextTypeLoader().parse(xmlAsString, type, null);
        }

        public static ServerType parse(String xmlAsString, XmlOptions options)
                throws XmlException {
            return (ServerType)
                    XmlBeans.getContextTypeLoader().parse(xmlAsString, type, options);
        }

        /**
         * @param file the file from which to load an xml document
         */
        public static ServerType parse(File file)
                throws XmlException, IOException {
            return (ServerType)
                    XmlBeans.getContextTypeLoader().parse(file, type, null);
        }

        public static ServerType parse(File file, XmlOptions options)
                throws XmlException, IOException {
            return (ServerType)
                    XmlBeans.getContextTypeLoader().parse(file, type, options);
        }

        public static ServerType parse(URL u)
                throws XmlException, IOException {
            return (ServerType)
                    XmlBeans.getContextTypeLoader().parse(u, type, null);
        }

        public static ServerType parse(URL u, XmlOptions options)
                throws XmlException, IOException {
            return (ServerType)
                    XmlBeans.getContextTypeLoader().parse(u, type, options);
        }

        public static ServerType parse(InputStream is)
                throws XmlException, IOException {
            return (ServerType)
                    XmlBeans.getContextTypeLoader().parse(is, type, null);
        }

        public static ServerType parse(InputStream is, XmlOptions options)
                throws XmlException, IOException {
            return (ServerType)
                    XmlBeans.getContextTypeLoader().parse(is, type, options);
        }

        public static ServerType parse(Reader r)
                throws XmlException, IOException {
            return (ServerType)
                    XmlBeans.getContextTypeLoader().parse(r, type, null);
        }

        public static ServerType parse(Reader r, XmlOptions options)
                throws XmlException, IOException {
            return (ServerType)
                    XmlBeans.getContextTypeLoader().parse(r, type, options);
        }

        public static ServerType parse(XMLStreamReader sr)
                throws XmlException {
            return (ServerType)
                    XmlBeans.getContextTypeLoader().parse(sr, type, null);
        }

        public static ServerType parse(XMLStreamReader sr, XmlOptions options)
                throws XmlException {
            return (ServerType)
                    XmlBeans.getContextTypeLoader().parse(sr, type, options);
        }

        public static ServerType parse(Node node)
                throws XmlException {
            return (ServerType)
                    XmlBeans.getContextTypeLoader().parse(node, type, null);
        }

        public static ServerType parse(Node node, XmlOptions options)
                throws XmlException {
            return (ServerType)
                    XmlBeans.getContextTypeLoader().parse(node, type, options);
        }

        public static ServerType parse(XMLInputStream xis)
                throws XmlException, XMLStreamException {
            return (ServerType)
                    XmlBeans.getContextTypeLoader().parse(xis, type, null);
        }

        public static ServerType parse(XMLInputStream xis, XmlOptions options)
                throws XmlException, XMLStreamException {
            return (ServerType)
                    XmlBeans.getContextTypeLoader().parse(xis, type, options);
        }

        /**
         * Returns a stream that wraps the given one and validates its events against this type as
         * they are read. No object is built.
         */
        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis)
                throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, type, null);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis, XmlOptions options)
                throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, type, options);
        }

        /**
         * The private constructor stops anyone from creating a Factory object.
         */
        private Factory() {
        } // No instance of this class allowed
    }
}
