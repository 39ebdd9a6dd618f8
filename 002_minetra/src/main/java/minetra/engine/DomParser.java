package minetra.engine;

import com.minetra.dom.interfaces.MinetraLSParserIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASDOMBuilder;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParserFilter;
import org.xml.sax.SAXException;

/**
 * DOM Level 3 LS <code>LSParser</code> implementation.
 * Parsing is synchronous only.
 */
public class DomParser implements MinetraLSParserIf, ASDOMBuilder {

    private final DomParserConfiguration domConfig;
    private final CatalogDOMImplementation domImplementation;
    private LSParserFilter filter;

    public DomParser(CatalogDOMImplementation domImplementation, String schemaType) {
        this.domImplementation = domImplementation;
        this.domConfig = new DomParserConfiguration(domImplementation);
        if (schemaType != null) {
            domConfig.setParameter("schema-type", schemaType);
        }
    }

    /**
     * Returns the mimetype of the document in the given URI, or null,
     * if it is an instance of XML, cannot be determined, or only supported
     * media types are not required.
     *
     * @param uri the URI to check
     * @return the offending content type, or null
     */
    private String checkMimeType(String uri) {
        // The check applies only when supported-media-types-only is set. It opens a connection
        // just to read the Content-Type. A failed connection, a malformed or null URI, or a
        // missing type all count as acceptable, so the parse that follows reports the real
        // problem.
        if (domConfig.getBoolean("supported-media-types-only")) {
            try {
                URL uriObject = new URL(uri);
                URLConnection connection = uriObject.openConnection();
                if (connection == null) {
                    return null;
                }
                String contentType = connection.getContentType();
                if (contentType == null) {
                    return null;
                }
                StringTokenizer tok = new StringTokenizer(contentType, ";");
                // Parameters after ';' are dropped, so "text/xml; charset=UTF-8" is checked as
                // "text/xml". Any type ending in "xml", such as "application/xhtml+xml", passes.
                contentType = tok.nextToken();
                if (contentType.endsWith("xml") || contentType.startsWith("application/xml-dtd")) {
                    return null;
                }

                return contentType;
            } catch (IOException e) {
                // ignore
            }
        }

        return null;
    }

    /**
     * Returns the <code>DOMConfiguration</code> of this parser.
     */
    public DOMConfiguration getDomConfig() { return domConfig; }

    /**
     * The <code>LSParserFilter</code> used to the filter the document
     * nodes as they are being constructed during a parse.
     */
    public LSParserFilter getFilter() { return filter; }

    /**
     * Sets the <code>LSParserFilter</code> used to the filter the document
     * nodes as they are being constructed during a parse, and passes it on
     * to the configuration.
     */
    public void setFilter(LSParserFilter filter) {
        this.filter = filter;
        // Kept both here for getFilter and in the configuration.
        domConfig.setFilter(filter);
    }

    /**
     * Create a new <code>Document</code> <code>Node</code> from
     * the contents identified by an URL.
     *
     * @param uri The location of the source document or a
     *   data base reference.
     * @return The parsed document.
     * @exception LSException
     *   PARSE_ERR: Raised if the media type of the source is not supported,
     *   the URI is malformed, or the source cannot be parsed.
     */
    public DocumentNode parseURI(String uri) {
        // The media-type check runs before the URI syntax check; a malformed URI passes it and
        // fails just below. A null uri leaves both sources null for parseSource.
        String mimeTypeCheckResult = checkMimeType(uri);
        if (mimeTypeCheckResult != null) {
            throw new LSException(LSException.PARSE_ERR,
                    "The MiMe-type of this URI " + mimeTypeCheckResult + " is incorrect.");
        }
        URL url = null;
        if (uri != null) {
            try {
                url = new URL(uri);
            } catch (MalformedURLException e) {
                throw new LSException(LSException.PARSE_ERR,
                        "The URI is not specified correctly: " + uri);
            }
        }
        return parseSource(url, null, null);
    }

    public DocumentNode parse(LSInput input) {
        return parseInput(input, null);
    }

    /**
     * A non-null documentSource makes the parse fill that existing document instead of a new one.
     */
    private DocumentNode parseInput(LSInput dis, DocumentNode documentSource) {
        return parseSource(null, DOMInputSource.toXMLInputSource(dis), documentSource);
    }

    /**
     * Parse an XML fragment from a resource and append or
     * insert the resulting nodes into the existing <code>Document</code>
     * at a position relative to the context node based on the value of
     * the action parameter.
     *
     * @param dis  The <code>LSInput</code> from which the source
     *   is to be read.
     * @param cnode The context node for the insertion of the document
     *   fragment.
     * @param action  The parameter describes which action should be taken
     *   between the new document fragment and the existing context
     *   node.
     *   <dl>
     *     <dt><code>ACTION_APPEND_AS_CHILDREN</code></dt>
     *     <dd>Append the new nodes as children of the context node.</dd>
     *     <dt><code>    ACTION_INSERT_AFTER</code></dt>
     *     <dd>  Insert the new nodes after the context node.</dd>
     *     <dt><code>    ACTION_INSERT_BEFORE</code></dt>
     *     <dd>  Insert the new nodes before the context node.</dd>
     *     <dt><code>    ACTION_REPLACE_CHILDREN</code></dt>
     *     <dd>  Remove all existing children of the
     *       <code>cnode</code> and replace them by the new nodes.</dd>
     *     <dt><code>    ACTION_REPLACE</code></dt>
     *     <dd>  Replace the context node with the new nodes.</dd>
     *   </dl>
     * @return The first node that was created from the input or
     *   <code>null</code> if no node was created.
     * @exception DOMException
     *   NOT_SUPPORTED_ERR: Raised if the context node is not of this
     *   DOM implementation, or if validation is requested for a fragment.
     *   <br>SYNTAX_ERR: Raised if the action is not known.
     */
    public PersistentNode parseWithContext(LSInput dis, Node cnode, short action) {

        PersistentNode result;
        if (!(cnode instanceof PersistentNode)) {
            throw new DomErrorException(DOMException.NOT_SUPPORTED_ERR,
                    "Parsing into other DOM implementations is not supported");
        }
        PersistentNode domCnode = (PersistentNode) cnode;
        // Replacing a document or its children reuses the document itself as the parse target
        // instead of importing nodes. Its schema type and location are copied only when this
        // parser has no location set, and they stay set on this parser for later calls.
        if (domCnode.getNodeType() == Node.DOCUMENT_NODE && (action == ACTION_REPLACE
                || action == ACTION_REPLACE_CHILDREN)) {
            // Special case, where we use the new document shell, as opposed
            // to importing it.
            DocumentNode doc = (DocumentNode) domCnode;
            while (doc.getFirstChild() != null) {
                doc.removeNode((Node) doc.getFirstChild());
            }
            if (domConfig.getParameter("schema-location") == null) {
                DOMConfiguration docConfig = doc.getDomConfig();
                if (docConfig.getParameter("schema-location") != null) {
                    domConfig.setParameter("schema-type",
                            docConfig.getParameter("schema-type"));
                    domConfig.setParameter("schema-location",
                            docConfig.getParameter("schema-location"));
                }
            }
            DocumentNode thisDoc = parseInput(dis, doc);
            result = thisDoc;
        } else {
            // Validation is refused on the fragment path because the content is parsed inside an
            // artificial wrapper.
            if (domConfig.getBoolean("validate") || domConfig.getBoolean("validate-if-schema")) {
                throw new DomErrorException(DOMException.NOT_SUPPORTED_ERR,
                        "parseWithContext with VALIDATION is only supported for complete documents");
            }

            try {
                // The whole input is read into a string so it can be inspected. The text already
                // read is handed back as string data, so the parse does not read the original
                // stream again.
                String inputData = DOMInputSource.readAll(dis);
                boolean documentFragment;
                // Input is a fragment when it has no leading XML declaration and no DOCTYPE
                // anywhere. It is wrapped with the namespaces in scope at the context node.
                // "<a:x/>" under an element declaring prefix a becomes "<fakeRoot
                // xmlns:a='…'><a:x/></fakeRoot>".
                if (!inputData.startsWith("<?xml") && inputData.indexOf("<!DOCTYPE") == -1) {
                    // This is a document fragment, so we have to construct
                    // (fake) namespace declarations.
                    documentFragment = true;
                    inputData = "<fakeRoot" + namespaceDeclarations(cnode) + ">" +
                            inputData + "</fakeRoot>";
                    dis.setStringData(inputData);
                } else {
                    documentFragment = false;
                    if (dis.getByteStream() != null || dis.getCharacterStream() != null) {
                        dis.setStringData(inputData);
                    }
                }
                DocumentNode tempDocument = parse(dis);
                DocumentNode targetDocument;
                if (cnode.getNodeType() == Node.DOCUMENT_NODE) {
                    targetDocument = (DocumentNode) domCnode;
                } else {
                    targetDocument = domCnode.getDocument();
                }
                PersistentNode cnodeParent, sibling, newNode;
                cnodeParent = domCnode.getParent();
                // For a fragment, the nodes to insert are the wrapper's children. Otherwise they
                // are the parsed document's top-level children.
                if (documentFragment) {
                    newNode = tempDocument.getDocumentElement().getFirstChild();
                } else {
                    newNode = tempDocument.getFirstChild();
                }
                result = null;
                // Existing children are removed from the last one back until none remain, before
                // any new node is added.
                if (action == ACTION_REPLACE_CHILDREN) {
                    // Replace all children.
                    while (domCnode.getFirstChild() != null) {
                        domCnode.removeNode(domCnode.getLastChild());
                    }
                }
                while (newNode != null) {
                    // Each node is imported into the target document. result ends up as the first
                    // imported node, or null when the input produced none.
                    sibling = targetDocument.importNode(newNode, true);
                    if (result == null) {
                        result = sibling;
                    }
                    switch (action) {
                        case ACTION_APPEND_AS_CHILDREN:
                        case ACTION_REPLACE_CHILDREN:
                            domCnode.appendNode((Node) sibling);
                            break;
                        case ACTION_INSERT_BEFORE:
                            // The context node stays fixed, so each node goes in before it and the
                            // input order is kept. Without a parent nothing is inserted, yet
                            // result is still set.
                            if (cnodeParent != null) {
                                cnodeParent.insertNodeBefore((Node) sibling, (Node) domCnode);
                            }
                            break;
                        case ACTION_INSERT_AFTER:
                            if (cnodeParent != null) {
                                if (domCnode.getNextSibling() == null) {
                                    cnodeParent.appendNode((Node) sibling);
                                } else {
                                    cnodeParent.insertNodeBefore((Node) sibling, (Node) domCnode.getNextSibling());
                                }
                                // Moving the context to the inserted node makes the next node land
                                // after it, keeping the input order.
                                domCnode = sibling;
                            }
                            break;
                        // Only the first node replaces the context; the switch to insert-after
                        // places the rest behind it.
                        case ACTION_REPLACE:
                            if (cnodeParent != null) {
                                cnodeParent.replaceNode(sibling, domCnode);
                                domCnode = sibling;
                                // Following nodes go after the replacing node.
                                action = ACTION_INSERT_AFTER;
                            }
                            break;
                        default:
                            // Reached only when at least one node was parsed, so empty input with
                            // an unknown action returns null without error.
                            throw new DomErrorException(DOMException.SYNTAX_ERR,
                                    "Incorrect action specified (" + action + ")");
                    }
                    newNode = newNode.getNextSibling();
                }
            } catch (IOException e) {
                throw new DOMException((short) 24, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Walks from the node up through its ancestors. The first declaration found for a prefix wins,
     * so the nearest scope overrides outer ones. The default namespace is tracked under the key
     * "xmlns", which is also the local name of an xmlns="…" attribute.
     */
    private String namespaceDeclarations(Node node) {
        StringBuilder result = new StringBuilder();
        Set<String> foundPrefixes = new HashSet<String>();
        while (node != null) {
            if (node.getNamespaceURI() != null) {
                String prefix = node.getPrefix();
                if (prefix == null) {
                    prefix = "xmlns";
                }
                appendNamespace(result, foundPrefixes, prefix, node.getNamespaceURI());
            }
            NamedNodeMap attributes = node.getAttributes();
            if (attributes != null) {
                int length = attributes.getLength();
                for (int i = 0; i < length; i++) {
                    Node attr = attributes.item(i);
                    if ("http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())) {
                        String localName = attributes.item(i).getLocalName();
                        appendNamespace(result, foundPrefixes, localName, attr.getNodeValue());
                    }
                }
            }
            node = node.getParentNode();
        }
        return result.toString();
    }

    private void appendNamespace(StringBuilder result, Set<String> foundPrefixes, String prefix,
                                 String nsURI) {
        // A prefix already seen lower in the tree is skipped. The "xmlns" key is written as a
        // default namespace declaration.
        if (foundPrefixes.add(prefix)) {// Not there yet.
            if (!prefix.equals("xmlns")) {
                result.append(" xmlns:" + prefix + "='" + nsURI + "'");
            } else {
                result.append(" xmlns='" + nsURI + "'");
            }
        }
    }

    private LSException toLSException(Exception e) {
        LSException ls = new LSException(LSException.PARSE_ERR, e.getMessage());
        // The original exception is kept as the cause.
        ls.initCause(e);
        return ls;
    }

    /**
     * Parses a given URL or a given InputSource to create a new
     * <code>Document</code> node.
     *
     * @param docURL the document to parse
     * @param inputSource a source for XML
     * @param documentSource  the document to parse into, or null
     * @return the parsed document
     */
    private DocumentNode parseSource(URL docURL, XMLInputSource inputSource, DocumentNode documentSource) {
        // A fresh loader per call, so only the configuration carries over between parses.
        XmlLoader parser = new XmlLoader(domImplementation, domConfig);
        parser.setTargetDocument(documentSource);
        try {
            return parser.parseDocument(docURL, inputSource);
        } catch (SAXException e) {
            throw toLSException(e);
        } catch (XNIException e) {
            throw toLSException(e);
        } catch (MinetraException e) {
            // Only convert parsing or loading errors.
            int code = e.getErrorCode();
            // Only codes 900 and 902 become an LSException; all other codes propagate unchanged.
            if (code != 900 && code != 902) {
                throw e;
            }
            throw toLSException(e);
        }
    }

    /**
     * Not supported; always throws a <code>DOMException</code>.
     */
    public ASModel getAbstractSchema() {
        throw new DomErrorException(DOMException.NOT_SUPPORTED_ERR,
                "We do not currently support setting an ASModel for loading");
    }

    /**
     * Not supported; always throws a <code>DOMException</code>.
     */
    public void setAbstractSchema(ASModel abstractSchema) {
        throw new DomErrorException(DOMException.NOT_SUPPORTED_ERR,
                "We do not currently support setting an ASModel for loading");
    }

    /**
     * Parses the given URI to create a new <code>ASModel</code>.
     *
     * @param uri The URI of a schema document.
     * @param schemaType The schema type.
     * @return A newly created and parsed abstract schema
     */
    public ASModel parseASURI(String uri, String schemaType) throws Exception {
        return domImplementation.getCatalog().parseModel(uri, schemaType, domConfig);
    }

    /**
     * Parses the given input source to create a new <code>ASModel</code>.
     *
     * @param is The input of a schema document.
     * @param schemaType The schema type.
     * @return A newly created and parsed abstract schema
     */
    public ASModel parseASInputSource(LSInput is, String schemaType) throws Exception {
        return domImplementation.getCatalog().parseModel(is, schemaType, domConfig);
    }

    /**
     * <code>LSParser</code> is currently synchronous only, so returns
     *   <code>false</code>.
     */
    public boolean getAsync() { return false; }

    /**
     * <code>LSParser</code> is currently synchronous only, so returns
     *   <code>false</code>.
     */
    public boolean getBusy() { return false; }

    /**
     * <code>LSParserIf</code> is currently not asynchronous, so this method does nothing.
     */
    public void abort() { }
}
