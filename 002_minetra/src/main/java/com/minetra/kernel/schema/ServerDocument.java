/*
 * Defines the typed XML document whose root is a single server element, on top of the XMLBeans
 * runtime. The static type handle is resolved once and handed to every factory call, so each one
 * builds or parses exactly this document type. Callers get a document from the nested Factory,
 * either empty through newInstance or read through one of the parse overloads, and then reach the
 * root with getServer or create it with addNewServer. Every factory method has a second form that
 * takes XmlOptions, and every plain form passes null for those options.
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
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

public interface ServerDocument extends XmlObject {
    /**
     * Resolved once, when the interface is first initialized, from the type system found through
     * this interface's own class loader. Every Factory method passes it to the loader, and that is
     * why the casts to ServerDocument in those methods hold.
     */
    final static SchemaType type = (SchemaType)
            XmlBeans.typeSystemForClassLoader(
                    ServerDocument.class.getClassLoader(),
                    "schemaorg_apache_xmlbeans.system.s60A7972FCD9F72CB1B13003C59DA8BAA"
            ).resolveHandle("server38fcdoctype");

    /**
     * Returns the root server element of the document.
     */
    ServerType getServer();

    /**
     * Replaces the root server element with the given ServerType.
     */
    void setServer(ServerType server);

    /**
     * Creates a new empty server element as the root and returns it, so the caller can fill it in
     * place instead of building a ServerType separately and then calling setServer.
     */
    ServerType addNewServer();

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory {
        /**
         * Uses the type loader of the current thread context and default options (null). The new
         * document holds no server element until addNewServer or setServer is called.
         */
        public static ServerDocument newInstance() {
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().newInstance(type, null);
        }

        /**
         * Same as the default form, but the given options are handed to the loader unchanged.
         */
        public static ServerDocument newInstance(XmlOptions options) {
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().newInstance(type, options);
        }

        /**
         * @param xmlAsString the string value to parse
         */
        public static ServerDocument parse(String xmlAsString)
                throws XmlException {
            // Parses the whole string as one XML document and asks the loader for this type.
            // Malformed XML is reported as XmlException.
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().parse(xmlAsString, type, null);
        }

        public static ServerDocument parse(String xmlAsString, XmlOptions options)
                throws XmlException {
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().parse(xmlAsString, type, options);
        }

        /**
         * @param file the file from which to load an xml document
         */
        public static ServerDocument parse(File file)
                throws XmlException, IOException {
            // Reads and parses the file. I/O failures surface as IOException and XML problems as
            // XmlException.
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().parse(file, type, null);
        }

        public static ServerDocument parse(File file, XmlOptions options)
                throws XmlException, IOException {
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().parse(file, type, options);
        }

        /**
         * Loads the document from the URL. Fetch errors arrive as IOException and parse errors as
         * XmlException.
         */
        public static ServerDocument parse(URL u)
                throws XmlException, IOException {
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().parse(u, type, null);
        }

        public static ServerDocument parse(URL u, XmlOptions options)
                throws XmlException, IOException {
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().parse(u, type, options);
        }

        /**
         * Parses bytes from the stream, so the loader decides the character encoding, not the
         * caller.
         */
        public static ServerDocument parse(InputStream is)
                throws XmlException, IOException {
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().parse(is, type, null);
        }

        public static ServerDocument parse(InputStream is, XmlOptions options)
                throws XmlException, IOException {
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().parse(is, type, options);
        }

        /**
         * Parses characters that are already decoded, so no encoding detection is involved.
         */
        public static ServerDocument parse(Reader r)
                throws XmlException, IOException {
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().parse(r, type, null);
        }

        public static ServerDocument parse(Reader r, XmlOptions options)
                throws XmlException, IOException {
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().parse(r, type, options);
        }

        /**
         * Builds the document from the events of a StAX reader. It can only throw XmlException,
         * because no other checked exception is declared.
         */
        public static ServerDocument parse(XMLStreamReader sr)
                throws XmlException {
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().parse(sr, type, null);
        }

        public static ServerDocument parse(XMLStreamReader sr, XmlOptions options)
                throws XmlException {
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().parse(sr, type, options);
        }

        /**
         * Builds the document from an existing DOM node instead of from text.
         */
        public static ServerDocument parse(Node node)
                throws XmlException {
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().parse(node, type, null);
        }

        public static ServerDocument parse(Node node, XmlOptions options)
                throws XmlException {
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().parse(node, type, options);
        }

        /**
         * Reads from the XMLBeans XMLInputStream. Stream failures surface as XMLStreamException
         * and are kept apart from XmlException.
         */
        public static ServerDocument parse(XMLInputStream xis)
                throws XmlException, XMLStreamException {
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().parse(xis, type, null);
        }

        public static ServerDocument parse(XMLInputStream xis, XmlOptions options)
                throws XmlException, XMLStreamException {
            return (ServerDocument)
                    XmlBeans.getContextTypeLoader().parse(xis, type, options);
        }

        /**
         * Does not build a document. It returns a stream that wraps the given one and validates
         * its events against this document type as they are read.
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
         * The private constructor keeps Factory as a holder of static methods only.
         */
        private Factory() {
        } // No instance of this class allowed
    }
}
