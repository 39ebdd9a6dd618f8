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
import org.apache.xmlbeans.XmlBoolean;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlLong;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

/**
 * XmlBeans binding for the log element of the server: the log directory, the log id and whether
 * old log files are kept.
 */
public interface LogType extends XmlObject {
    /**
     * Resolved once, when the interface is loaded, from the same type system that Mapping uses but
     * through a different handle. The class loader of LogType must see those schema resources.
     */
    public static final SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(LogType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s60A7972FCD9F72CB1B13003C59DA8BAA").resolveHandle("logtype098ctype");

    /**
     * Plain string form of the log directory; xgetPath gives it as a typed anyURI.
     */
    String getPath();

    XmlAnyURI xgetPath();

    void setPath(String path);

    void xsetPath(XmlAnyURI path);

    /**
     * The id is optional; an absent one reads as the schema default 0.
     */
    long getId();

    XmlLong xgetId();

    /**
     * Tells an absent id apart from an explicit 0, which getId alone cannot do.
     */
    boolean isSetId();

    /**
     * Setting the id makes isSetId return true, even when the value is 0.
     */
    void setId(long id);

    void xsetId(XmlLong id);

    /**
     * Removes the id, so getId reads the default again and isSetId returns false.
     */
    void unsetId();

    /**
     * Whether old log files are kept; xgetKeepLogFiles gives the typed XmlBoolean form.
     */
    boolean getKeepLogFiles();

    XmlBoolean xgetKeepLogFiles();

    void setKeepLogFiles(boolean keepLogFiles);

    void xsetKeepLogFiles(XmlBoolean keepLogFiles);

    public static final class Factory {
        public static LogType newInstance() {
            // A new empty log element made with default options; no path is set yet.
            return (LogType) XmlBeans.getContextTypeLoader().newInstance(LogType.type, null);
        }

        public static LogType newInstance(XmlOptions xmlOptions) {
            return (LogType) XmlBeans.getContextTypeLoader().newInstance(LogType.type, xmlOptions);
        }

        public static LogType parse(String str) throws XmlException {
            // The cast on null picks the overload that takes options; null means the defaults.
            return (LogType) XmlBeans.getContextTypeLoader().parse(str, LogType.type, (XmlOptions) null);
        }

        public static LogType parse(String str, XmlOptions xmlOptions) throws XmlException {
            return (LogType) XmlBeans.getContextTypeLoader().parse(str, LogType.type, xmlOptions);
        }

        public static LogType parse(File file) throws XmlException, IOException {
            // Reads the file as a log element; a file that cannot be read throws IOException.
            return (LogType) XmlBeans.getContextTypeLoader().parse(file, LogType.type, (XmlOptions) null);
        }

        public static LogType parse(File file, XmlOptions xmlOptions) throws XmlException, IOException {
            return (LogType) XmlBeans.getContextTypeLoader().parse(file, LogType.type, xmlOptions);
        }

        public static LogType parse(URL url) throws XmlException, IOException {
            // Reads the element from the URL; a failed fetch throws IOException.
            return (LogType) XmlBeans.getContextTypeLoader().parse(url, LogType.type, (XmlOptions) null);
        }

        public static LogType parse(URL url, XmlOptions xmlOptions) throws XmlException, IOException {
            return (LogType) XmlBeans.getContextTypeLoader().parse(url, LogType.type, xmlOptions);
        }

        public static LogType parse(InputStream inputStream) throws XmlException, IOException {
            // Reads the bytes of the stream; the stream is handed to the type loader as it is.
            return (LogType) XmlBeans.getContextTypeLoader().parse(inputStream, LogType.type, (XmlOptions) null);
        }

        public static LogType parse(InputStream inputStream, XmlOptions xmlOptions) throws XmlException, IOException {
            return (LogType) XmlBeans.getContextTypeLoader().parse(inputStream, LogType.type, xmlOptions);
        }

        public static LogType parse(Reader reader) throws XmlException, IOException {
            // Reads characters, so the text is already decoded and any encoding in the declaration
            // is not used to decode it.
            return (LogType) XmlBeans.getContextTypeLoader().parse(reader, LogType.type, (XmlOptions) null);
        }

        public static LogType parse(Reader reader, XmlOptions xmlOptions) throws XmlException, IOException {
            return (LogType) XmlBeans.getContextTypeLoader().parse(reader, LogType.type, xmlOptions);
        }

        public static LogType parse(XMLStreamReader xMLStreamReader) throws XmlException {
            // Reads from a javax.xml.stream reader; no IOException is declared.
            return (LogType) XmlBeans.getContextTypeLoader().parse(xMLStreamReader, LogType.type, (XmlOptions) null);
        }

        public static LogType parse(XMLStreamReader xMLStreamReader, XmlOptions xmlOptions) throws XmlException {
            return (LogType) XmlBeans.getContextTypeLoader().parse(xMLStreamReader, LogType.type, xmlOptions);
        }

        public static LogType parse(Node node) throws XmlException {
            // Takes the element from a DOM node instead of parsing text.
            return (LogType) XmlBeans.getContextTypeLoader().parse(node, LogType.type, (XmlOptions) null);
        }

        public static LogType parse(Node node, XmlOptions xmlOptions) throws XmlException {
            return (LogType) XmlBeans.getContextTypeLoader().parse(node, LogType.type, xmlOptions);
        }

        public static LogType parse(XMLInputStream xMLInputStream) throws XmlException, XMLStreamException {
            // XMLInputStream is the XmlBeans stream type, not javax.xml.stream, so the XmlBeans
            // XMLStreamException is thrown.
            return (LogType) XmlBeans.getContextTypeLoader().parse(xMLInputStream, LogType.type, (XmlOptions) null);
        }

        public static LogType parse(XMLInputStream xMLInputStream, XmlOptions xmlOptions) throws XmlException, XMLStreamException {
            return (LogType) XmlBeans.getContextTypeLoader().parse(xMLInputStream, LogType.type, xmlOptions);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xMLInputStream) throws XmlException, XMLStreamException {
            // The stream is returned wrapped, not read, so validation against LogType happens as
            // the caller reads it.
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xMLInputStream, LogType.type, (XmlOptions) null);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xMLInputStream, XmlOptions xmlOptions) throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xMLInputStream, LogType.type, xmlOptions);
        }

        /**
         * No instances: the Factory only groups static creation and parse methods.
         */
        private Factory() {
        }
    }
}
