/*
 * Builds the content of a constructed node from an XQuery value sequence and yields it one node at
 * a time. Document and fragment items are flattened into their children, with doctype nodes
 * skipped; runs of atomic values and text nodes are merged into single text nodes of targetDoc,
 * and other nodes are imported or passed through. Attributes are rejected in document content and
 * once other content has begun. hasNext fills a one-node lookahead by calling next, and
 * buildResult drains the iterator into targetDoc or a fragment.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.Iterator;

import org.apache.xerces.xs.ItemPSVI;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class ContentSequenceIterator extends ReadOnlyIterator<PersistentNode> {

    /**
     * Collects the string values of consecutive atomic items and text nodes until a non-text node
     * or the end of the sequence flushes them as one text node.
     */
    private StringBuilder textBuffer = new StringBuilder();
    /**
     * Stays set when a text node is flushed, so the same item is handled again on the next call
     * instead of being lost.
     */
    private XQueryValue currentItem;
    /**
     * Lookahead filled by hasNext; next hands it out before reading anything new.
     */
    private PersistentNode peeked;
    /**
     * Position while walking the children of a document or fragment item; null when no such walk
     * is in progress.
     */
    private PersistentNode currentChild;
    private final DocumentNode targetDoc;
    private boolean exhausted;
    /**
     * True when the last buffered item was atomic, so a space is written only between two adjacent
     * atomic values.
     */
    private boolean prevAtomic;
    /**
     * Set by the first non-attribute node or non-empty text; any attribute after it is an error.
     */
    private boolean contentStarted;
    private final boolean alwaysImport;
    private final boolean preserveTypes;
    private final boolean docConstructor;
    private final SourceInfo info;
    private Iterator<? extends XQueryValue> inner;
    private final boolean lastValueUnassigned;

    public ContentSequenceIterator(SourceInfo info, Iterator<? extends XQueryValue> inner, DocumentNode targetDoc,
                                   boolean alwaysImport, boolean docConstructor, boolean preserveTypes, boolean lastValueUnassigned) {
        this.info = info;
        this.inner = inner;
        this.targetDoc = targetDoc;
        this.alwaysImport = alwaysImport;
        this.docConstructor = docConstructor;
        this.preserveTypes = preserveTypes;
        this.lastValueUnassigned = lastValueUnassigned;
    }

    /**
     * Appends nodes straight to targetDoc until one cannot go there, then moves everything into a
     * fragment. For example, comment, element, element: the comment and first element go to the
     * document, and the second element forces a fragment that takes all three.
     */
    public PersistentNode buildResult() {
        DocumentFragmentNode frag = null;
        boolean isFragment = false;
        for (PersistentNode node : this) {
            if (!isFragment) {
                if (canAppendDirectly(targetDoc, node)) {
                    targetDoc.appendNode((Node) node);
                    continue;
                }
                isFragment = true;
                frag = createFragment(targetDoc);
                frag.appendNode((Node) node);
            } else {
                frag.appendNode((Node) node);
            }
        }
        if (!isFragment) {
            return targetDoc;
        } else {
            return frag;
        }
    }

    /**
     * An element fits only if the document has no element child yet; comments and processing
     * instructions always fit, and every other node type forces a fragment.
     */
    private static boolean canAppendDirectly(DocumentNode doc, PersistentNode node) {
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                for (PersistentNode n = doc.getFirstChild(); n != null; n = n.getNextSibling())
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        return false;
                    }
                return true;
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.COMMENT_NODE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Moves the document's current children into a new fragment, in order.
     */
    private static DocumentFragmentNode createFragment(DocumentNode doc) {
        DocumentFragmentNode frag = doc.createDocumentFragment();
        PersistentNode n = doc.getFirstChild();
        while (n != null) {
            // The sibling is read first because appending the node to the fragment moves it out of
            // the document.
            PersistentNode next = n.getNextSibling();
            frag.appendNode((Node) n);
            n = next;
        }
        return frag;
    }

    @Override
    public boolean hasNext() {
        if (peeked == null) {
            peeked = next();
        }
        return peeked != null;
    }

    @Override
    public PersistentNode next() {
        if (peeked != null) {
            PersistentNode temp = peeked;
            peeked = null;
            return temp;
        }
        if (exhausted) {
            return null;
        }
        // Each pass either buffers a text-like item and continues, or returns a node; for example
        // 1, 2 and a text node "x" buffer "1", then "1 2", then "1 2x".
        while (currentItem != null || (currentItem = nextSourceItem()) != null) {
            boolean isAtomicValue;
            if (currentItem.isNode() && currentItem.getNodeType() != Node.TEXT_NODE) {
                if (docConstructor && currentItem.getNodeType() == Node.ATTRIBUTE_NODE) {
                    throw new MinetraXQueryErrorException(info, "XPTY0004", "document constructor contains an attribute node.");
                }
                // A node breaks an atomic run, so an atomic value after it gets no leading space.
                prevAtomic = false;
            } else {
                // Items of type 400 are not separated by spaces
                isAtomicValue = !currentItem.isNode() && currentItem.getNodeType() != 400;
                if (prevAtomic && isAtomicValue) {
                    textBuffer.append(' ');
                }
                textBuffer.append(currentItem.asString());
                prevAtomic = isAtomicValue;
                if (textBuffer.length() > 0) {
                    contentStarted = true;
                }
                // Read next item from the sequence
                currentItem = null;
                continue;
            }
            // Non-text nodes should return their accumulated
            // atomic value textnode
            if (textBuffer.length() > 0) {
                PersistentNode node = targetDoc.createTextNode(textBuffer.toString());
                textBuffer.setLength(0);
                return node;
            }
            PersistentNode current;
            // Here the node is returned without importing; otherwise it is copied into targetDoc,
            // keeping schema type information when preserveTypes is set.
            if (!alwaysImport && lastValueUnassigned) {
                current = currentItem.asPersistentNode();
            } else if (preserveTypes) {
                current = deepImportNode(currentItem.asPersistentNode(), targetDoc);
            } else {
                current = targetDoc.importNode(currentItem.asPersistentNode(), true);
            }
            // Read next item from the sequence
            currentItem = null;
            if (current.getNodeType() != Node.ATTRIBUTE_NODE) {
                contentStarted = true;
            } else if (contentStarted) {
                throw new MinetraXQueryErrorException(info, "XQTY0024",
                        "Attribute node following a non-attribute node in element content sequence");
            }
            return current;
        }
        // We got here because end of source sequence encountered
        exhausted = true;
        // Do we have any atomic values to output?
        if (textBuffer.length() > 0) {
            return targetDoc.createTextNode(textBuffer.toString());
        }
        return null;
    }

    /**
     * Returns the next item to process, resuming after the last returned child; documents with no
     * children yield nothing and the loop moves on to the next source item.
     */
    private XQueryValue nextSourceItem() {
        if (currentChild != null) {
            currentChild = currentChild.getNextSibling();
        }
        while (true) {
            // Child of a document or document fragment
            if (currentChild != null) {
                if (currentChild.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
                    return currentChild;
                }
                // Skip doctype nodes
                currentChild = currentChild.getNextSibling();
                continue;
            }
            if (!inner.hasNext()) {
                // No more
                return null;
            }
            // Read next item from the sequence
            currentItem = inner.next();
            short type = currentItem.getNodeType();
            if (type != Node.DOCUMENT_NODE && type != Node.DOCUMENT_FRAGMENT_NODE) {
                return currentItem;
            }
            currentChild = ((PersistentNode) currentItem).getFirstChild();
        }
    }

    /**
     * Imports shallowly, then recurses over attributes and children so that each imported element
     * and attribute gets a copy of its source's schema validation info; other node types are
     * imported without children.
     */
    private PersistentNode deepImportNode(PersistentNode node, DocumentNode document) {
        PersistentNode imported = document.importNode(node, false);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            ((MinetraSchemaNode) imported).setPSVI((ItemPSVI) (ElementNode) node);
            NamedNodeMap attributes = node.getAttributes();
            NamedNodeMap newAttributes = imported.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                newAttributes.setNamedItemNS(deepImportNode(((PersistentNode) attributes.item(i)), document));
            }
            PersistentNode child = node.getFirstChild();
            while (child != null) {
                imported.appendChild(deepImportNode(child, document), false);
                child = child.getNextSibling();
            }
            return imported;
        } else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            ((MinetraSchemaNode) imported).setPSVI((ItemPSVI) (AttributeNode) node);
            return imported;
        } else {
            return imported;
        }
    }
}
