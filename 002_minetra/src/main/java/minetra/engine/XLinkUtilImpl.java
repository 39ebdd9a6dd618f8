package minetra.engine;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.xlink.interfaces.MinetraXLinkIf;
import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;
import com.minetra.util.interfaces.IterableIterator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The XLink utility that Driver.getXLinkUtil hands out. Links are found by walking the nodes with
 * the link filters, a node's URI is the full path of its document with an XPointer, and documents
 * are expanded with LinkExpander.
 */
public final class XLinkUtilImpl implements MinetraXLinkUtilIf {

    /**
     * A document gives its full path; any other node adds an XPointer of positional steps from
     * the document, for example "/lib/doc.xml#xpointer(/*[1]/*[2]/text()[1])".
     */
    public String generateURI(Node node) {
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            return ((MinetraDocumentIf) node).getFullPath();
        }
        MinetraDocumentIf document = (MinetraDocumentIf) node.getOwnerDocument();
        return document.getFullPath() + "#xpointer(" + pathOf(node) + ")";
    }

    private static String pathOf(Node node) {
        Node parent;
        String step;
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            parent = ((Attr) node).getOwnerElement();
            // Attributes have no sibling order, so the step selects by name instead of by
            // position. The owner element stands in as the parent because a DOM Attr has no parent
            // node.
            step = "@*[name()='" + node.getNodeName() + "']";
        } else {
            parent = node.getParentNode();
            step = kindTest(node) + "[" + position(node) + "]";
        }
        if (parent == null || parent.getNodeType() == Node.DOCUMENT_NODE) {
            return "/" + step;
        }
        return pathOf(parent) + "/" + step;
    }

    private static String kindTest(Node node) {
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            return "*";
        case Node.TEXT_NODE:
        // CDATA sections and text nodes share the text() test, so they are numbered in one
        // sequence. A text node after a CDATA section is text()[2].
        case Node.CDATA_SECTION_NODE:
            return "text()";
        case Node.COMMENT_NODE:
            return "comment()";
        case Node.PROCESSING_INSTRUCTION_NODE:
            return "processing-instruction()";
        default:
            // This is reached for document type, entity reference, document fragment and every
            // other kind not listed. generateURI throws for such a node and for any node that has
            // one of them as an ancestor.
            throw new IllegalArgumentException("No XPointer for a node of type " + node.getNodeType());
        }
    }

    /**
     * The 1-based position of the node among its siblings of the same kind.
     */
    private static int position(Node node) {
        String kind = kindTest(node);
        int position = 1;
        for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
            // Document type and entity reference siblings are skipped before kindTest is called on
            // them, because kindTest throws for both. For a root element preceded by a doctype and
            // a comment, only the element siblings count, so its step is "*[1]".
            if (sibling.getNodeType() != Node.DOCUMENT_TYPE_NODE && sibling.getNodeType() != Node.ENTITY_REFERENCE_NODE
                    && kindTest(sibling).equals(kind)) {
                position++;
            }
        }
        return position;
    }

    public IterableIterator<? extends MinetraLocationIf> resolveLinkedResources(String uri, DOMImplementation domImpl)
            throws MalformedURLException, SAXException {
        return resolveLinkedResources(uri, domImpl, null);
    }

    /**
     * The document at uri is read with domImpl, which must be a library. Without a library no
     * link is resolved: the result is the locator itself, or nothing without a locator.
     */
    public IterableIterator<? extends MinetraLocationIf> resolveLinkedResources(String uri, DOMImplementation domImpl,
            Node locator) throws MalformedURLException, SAXException {
        // The URL is built first, so a malformed uri throws even when domImpl is null and the URL
        // is never used.
        URL url = new URL(uri);
        if (domImpl == null) {
            if (locator == null) {
                return WrappedIterator.empty();
            }
            return WrappedIterator.of(Collections.singletonList((MinetraLocationIf) locator).iterator());
        }
        if (locator != null) {
            // With both a library and a locator, the document at uri is not parsed. The locator
            // must be an ElementNode.
            return ((ElementNode) locator).getReferencedResources();
        }
        // domImpl must implement MinetraLibraryIf here, or the cast throws ClassCastException.
        return getResourcesLinkedBy(((MinetraLibraryIf) domImpl).parseDocument(url));
    }

    public IterableIterator<? extends MinetraXLinkIf> getLinks(Node n) {
        if (n == null) {
            // A null node gives null, not an empty iterator. The same applies to getNodesLinkingTo
            // and getResourcesLinkedBy.
            return null;
        }
        XLinkNodeFilter filter = new XLinkNodeFilter();
        ((MinetraNodeIf) n).traverseDocumentOrder(filter);
        return asLinks(filter.elementIterator());
    }

    public IterableIterator<? extends MinetraXLinkIf> getNodesLinkingTo(Node n, Node to) {
        if (n == null) {
            return null;
        }
        LinkedNodeFilter filter = new LinkedNodeFilter(to);
        ((MinetraNodeIf) n).traverseDocumentOrder(filter);
        return asLinks(filter.elementIterator());
    }

    /**
     * The filters collect the link elements as ElementNodes, which are the XLink elements.
     */
    @SuppressWarnings("unchecked")
    private static IterableIterator<? extends MinetraXLinkIf> asLinks(IterableIterator<ElementNode> links) {
        // Java generics reject a direct cast between these two parameterised types. Casting
        // through the wildcard compiles, and nothing is checked at run time.
        return (IterableIterator<? extends MinetraXLinkIf>) (IterableIterator<?>) links;
    }

    public IterableIterator<? extends MinetraLocationIf> getResourcesLinkedBy(Node relativeTo) {
        if (relativeTo == null) {
            return null;
        }
        ElementLocationFilter filter = new ElementLocationFilter();
        ((MinetraNodeIf) relativeTo).traverseDocumentOrder(filter);
        return filter.elementIterator();
    }

    public Document expandDocument(Document targetDoc, Document document, boolean contentsOnly) {
        return expandDocument(targetDoc, document, contentsOnly, false, null);
    }

    public Document expandDocument(Document targetDoc, Document document, boolean contentsOnly, boolean useRef) {
        return expandDocument(targetDoc, document, contentsOnly, useRef, null);
    }

    /**
     * Copies the document into the target, or into a new document of the same library, with its
     * links expanded deeply; contentsOnly puts the linked content in place of the link element.
     * LinkExpander embeds copies, so useRef, which asks for resource-ref nodes, is refused.
     */
    public Document expandDocument(Document targetDoc, Document document, boolean contentsOnly, boolean useRef,
            DOMErrorHandler domErrorHandler) {
        if (useRef) {
            throw new UnsupportedOperationException("Links are expanded into copies, not into resource references");
        }
        Document target = targetDoc;
        if (target == null) {
            // Null namespace, name and doctype give a new document with no document element.
            target = document.getImplementation().createDocument(null, null, null);
        }
        new LinkExpander(document, target, true, contentsOnly, domErrorHandler).expandLinks();
        return target;
    }
}
