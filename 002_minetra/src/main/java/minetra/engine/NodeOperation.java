/*
 * Defines persistent node operations stored in page slots, plus the path helpers they use to
 * locate nodes. forSlot reads a slot's type code, and create maps that code to a concrete
 * subclass. Subclasses supply execute, undo, record application and size. relativePath writes a
 * node's position as a chain of /node()[n] steps from a context node, and selectPath walks such a
 * string back down from a context node, so a position recorded in one tree can be resolved later.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.StringTokenizer;
import org.w3c.dom.Node;

public abstract class NodeOperation extends PersistentObject {

    public NodeOperation(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Type codes: 1 remove, 2 insert-after, 3 append; any other code fails with the page id
     * and slot in the message.
     */
    public static NodeOperation create(Page page, int slot, int type) {
        switch (type) {
            case 1:
                return new RemoveOperation(page, slot);
            case 2:
                return new InsertAfterOperation(page, slot);
            case 3:
                return new InsertAppendOperation(page, slot);
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown operation type " + type + " (page: " + page.getPageId() + " slot: " + slot + ")");
        }
    }

    /**
     * Reads the stored type code for the slot and lets create pick the subclass, so an unknown
     * code fails there.
     */
    public static NodeOperation forSlot(Page page, int slot) {
        int type = typeAt(page, slot);
        return create(page, slot, type);
    }

    public abstract void execute(DocumentNode owner);

    /**
     * Returns an empty string for null and "/" for a node without an owner document; otherwise it
     * returns the path from the owner document.
     */
    public static String pathOf(PersistentNode node) {
        if (node == null) return "";
        DocumentNode owner = node.getOwnerDocument();
        if (owner == null) {
            return "/";
        } else {
            return relativePath(node, owner);
        }
    }

    /**
     * Counts preceding siblings to get a 1-based index at each level and prepends one step per
     * ancestor until the context node is reached; the third child of the context's first child
     * yields "/node()[1]/node()[3]".
     */
    public static String relativePath(PersistentNode node, PersistentNode contextnode) {
        PersistentNode prev;
        StringBuilder result = new StringBuilder();
        do {
            int i = 1;
            while ((prev = node.getPreviousSibling()) != null) {
                node = prev;
                i++;
            }
            result.insert(0, "/node()[" + i + "]");
            node = node.getParentNode();
        } while (!contextnode.equals(node));
        return result.toString();
    }

    /**
     * Splits on "/" and resolves each step from the current node: "node()[n]" picks child n-1,
     * "name[n]" the n-th child with that name, "text()[n]" the n-th text child, and a bare
     * "text()" or "name" the first match.
     */
    public static PersistentNode selectPath(String nodeposition, PersistentNode contextNode) {
        StringTokenizer tokenizer = new StringTokenizer(nodeposition, "/");
        PersistentNode nodePointer = contextNode;
        l1: while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            int index = token.indexOf('[');
            if (index > -1) {
                String elementname = token.substring(0, index);
                int childcount = Integer.parseInt(token.substring(index + 1, token.indexOf(']')));
                if (elementname.equals("text()")) {
                    nodePointer = nodePointer.getFirstChild();
                    int i = 0;
                    // node type 3 is a text node
                    if (nodePointer.getNodeType() == Node.TEXT_NODE) i = 1;
                    // i counts the text children seen so far; for text()[2] over the children
                    // element, text, element, text, the loop stops at the fourth child with i
                    // equal to 2.
                    while (i < childcount || nodePointer.getNodeType() != Node.TEXT_NODE) {
                        nodePointer = nodePointer.getNextSibling();
                        if (nodePointer.getNodeType() == Node.TEXT_NODE) i++;
                    }
                } else if (elementname.equals("node()")) {
                    nodePointer = nodePointer.getChildAt(childcount - 1);
                } else {
                    // Only this first match skips document type nodes; findNextSibling compares
                    // names alone.
                    nodePointer = findChild(nodePointer, elementname);
                    for (int i = 1; i < childcount; i++) {
                        nodePointer = findNextSibling(nodePointer, elementname);
                    }
                }
            } else if (token.equals("text()")) {
                nodePointer = nodePointer.getFirstChild();
                while (nodePointer.getNodeType() != Node.TEXT_NODE) {
                    nodePointer = nodePointer.getNextSibling();
                }
            } else {
                nodePointer = findChild(nodePointer, token);
            }
        }
        return nodePointer;
    }

    private static PersistentNode findChild(PersistentNode node, String name) {
        PersistentNode nodePointer = node.getFirstChild();
        while (nodePointer != null) {
            // node type 10 is a document type node
            if (nodePointer.getNodeName().equals(name) && (nodePointer.getNodeType() != Node.DOCUMENT_TYPE_NODE)) {
                return nodePointer;
            }
            nodePointer = nodePointer.getNextSibling();
        }
        return null;
    }

    private static PersistentNode findNextSibling(PersistentNode node, String name) {
        PersistentNode nodePointer = node.getNextSibling();
        while (nodePointer != null) {
            if (nodePointer.getNodeName().equals(name)) {
                return nodePointer;
            }
            nodePointer = nodePointer.getNextSibling();
        }
        return null;
    }

    public abstract NodeOperation forOwner(DocumentNode owner);

    public abstract void applyRecord(NameBase nameTable);

    /**
     * Completing an operation deletes its persistent record.
     */
    public void finish() {
        this.deleteObject();
    }

    public abstract void undo();

    public abstract long sizeInBytes();
}
