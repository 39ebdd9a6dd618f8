package minetra.engine;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/** Implements the W3C DOM Text interface.
 */
public class TextNode extends ContentNode implements Text {

    /**
     * Creates a text node at the given slot of the page.
     */
    public TextNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Creates an ordinary text node holding the given content; the meaning of the fixed arguments
     * passed to create is not visible here.
     */
    public static TextNode createText(DocumentNode document, String content) {
        return create(document, 1, true, content);

    }

    public static TextNode createText(DocumentNode doc, char[] data, int length) {
        // Only the first length characters of data are used, so a larger reusable buffer can be
        // passed in.
        return createText(doc, new String(data, 0, length));
    }

    /**
     * Returns the DOM node type of this node.
     */
    public short getNodeType() {
        return Node.TEXT_NODE;
    }

    //default implementation of splitText.
    public Text splitText(int offset) {
        String str = getNodeValue();
        // Offset must lie strictly inside the value: with "abcd", offsets 0 to 3 split, while 4, a
        // negative offset or a null value raise the index size error.
        if (str != null && str.length() > offset && offset >= 0) {
            String str1 = str.substring(0, offset);
            String str2 = str.substring(offset);
            // This node keeps the head, for example "ab" when "abcd" is split at 2, and the new
            // sibling gets the tail "cd".
            setNodeValue(str1);
            Document doc = getDocument();
            Text text2 = doc.createTextNode(str2);
            // When this node has a parent, the new node is placed straight after this one, appended
            // when this node is the last child.
            if (getParentNode() == null) return text2;
            if ( getNextSibling() == null) getParentNode().appendNode(text2);
            else getParentNode().insertNodeBefore(text2, getNextSibling());
            return text2;
        }
        throw new DomErrorException((short) 1, "index size error in splitText");
    }


    public TextNode copyTo(DocumentNode document) {
        return document.createTextNode(getNodeValue());
    }

    /**
     * Returns the name of this node.  This always yields “#text”.
     */
    public String getNodeName() {
        return "#text";
    }

    public PersistentNode moveInto(PersistentNode siblingNode) {
        if (siblingNode == null)
            return null;

        // A text node has no children, so the node is moved into this node's parent instead.
        return getParentNode().appendNode(siblingNode);
    }

    @Override
    public String asString() {
        // An adjacent following text or CDATA node is treated as part of this text, so its string
        // is joined on; that node does the same, so a whole run is joined.
        String result = getData();
        XQueryValue node = getNextSibling();
        if (node != null) {
            int type = node.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
                result = result + node.asString();
        }
        return result;
    }

    @Override
    public short getTypeCode() {
        return 347;
    }

    public short getTypeAnnotation() {
        return 347;
    }

    // an adjacent following text node is merged into this one, so it is skipped
    public PersistentNode getFollowingNode() {
        // Pairs with asString: the adjacent text node whose content was already joined in is
        // skipped, so it is not visited a second time.
        PersistentNode node = getNextSibling();
        if (node != null) {
            int type = node.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
                node = ((TextNode) node).getFollowingNode();
        }

        return node;
    }

    public void appendStringTo(StringBuilder buf,
                               boolean seperateWithSpaces,
                               boolean lookInAttributes) {
        // Unlike asString, only this node's own data is written, never the following text.
        buf.append(getData());
        if (seperateWithSpaces) {
            buf.append(' ');
        }
    }

    @Override
    public String getStringValue() {
        return getData();
    }

    @Override
    public String toDebugString() {
        String debugString = getData();
        // Long data is cut to 10 characters plus "...", so a value of 15 characters prints as 13.
        if (debugString.length() > 10)
            debugString = debugString.substring(0, 10) + "...";

        return debugString + " (" + getXQueryTypeName() + ")";
    }

    /*
    * Returns <CODE>true</CODE> if this text node contains
    * element content whitespace (otherwise it returns <CODE>false</CODE>.)
    * <br><b>Internal:</b>
    * this implementation stores the flag inverted in the detachedFlag bit
    * of the ContentNode.
    */
    public boolean isElementContentWhitespace() {
        // The flag is stored inverted, so a cleared detached bit means element content whitespace.
        return !isDetachedFlag();
    }

    public void setElementContentWhitespace(boolean isWhitespace) {
        setDetachedFlag(!isWhitespace);
    }


    /**
     * Walks backward to the first node of the run of logically adjacent text, looking through
     * entity references.
     */
    private PersistentNode findTextStart() {
        // backward walk to the first (adjacent) text node if any
        PersistentNode thisNode = this;
        while (true) {
            // move to previous sibling or parent
            PersistentNode previous = thisNode.getPreviousSibling();
            // With no previous sibling the walk moves up to the parent, which only continues the
            // run when the parent is an entity reference.
            if (previous == null) {
                previous = thisNode.getParent();
                if (previous == null) {
                    // root reached. Hence there are no more text nodes.
                    return thisNode;
                }
            } else {
                // go down the last descendant of this previous that is an entity reference node
                while (previous.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
                    PersistentNode e = previous.getLastChild();
                    if (e == null) {
                        break;
                    }
                    previous = e;
                }
            }
            switch (previous.getNodeType()) {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                case Node.ENTITY_REFERENCE_NODE:
                    thisNode = previous;
                    break;
                default:
                    // Any other node type ends the run, so the node reached last is the start.
                    return thisNode;
            }
        }
    }

    // in path of pre-order traversal again, return first matching node
    // assumes that the 'this' node itself is considered non matching even if it has the correct type
    private static PersistentNode findNextText(PersistentNode thisNode) {
        // Pre-order walk that leaves an entity reference only upward and stops at the first text
        // or CDATA node; this node itself never counts as a match.
        PersistentNode n;
        while (true) {
            // forward walk to the next text node if any

            // DOWN
            n = thisNode.getFirstChild();
            if (n == null) {

                // forward / right and back up again
                while ((n = thisNode.getNextSibling()) == null) {
                    thisNode = thisNode.getParent();
                    // Climbing past anything but an entity reference would leave the run of
                    // adjacent text, so the search ends there.
                    if (thisNode == null ||
                            !(thisNode.getNodeType() == Node.ENTITY_REFERENCE_NODE)) {
                        return null;
                    }
                }
            }

            // we now have a potential candidate node, test its type
            switch (n.getNodeType()) {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    return n;
                case Node.ENTITY_REFERENCE_NODE:
                    thisNode = n;
                    break;
                default:
                    // Any other node type breaks the run of text.
                    return null;
            }
        }
    }

    public final String getWholeText() {
        PersistentNode node = findTextStart();
        // The start node may be an entity reference with a null value, which is why a null start
        // value is handled below.
        String wholeText = node.getNodeValue();
        node = findNextText(node);
        if (node == null) {
            return wholeText;
        }
        StringBuilder buf;
        // With no following text the start value is returned as it is, possibly null.
        if (wholeText == null) {
            buf = new StringBuilder();
        } else {
            buf = new StringBuilder(wholeText);
        }
        do {
            wholeText = node.getNodeValue();
            buf.append(wholeText);
            node = findNextText(node);
        } while (node != null);
        return buf.toString();
    }

    // classification of a node for replaceWholeText:
    // not part of the text, text content, or nothing (an empty entity reference)
    final private static int T_OTHER = 0;
    /**
     * T_TEXT marks text or CDATA, or an entity reference holding only text and empty references.
     */
    final private static int T_TEXT = 1;
    /**
     * T_EMPTY marks an entity reference with no text content.
     */
    final private static int T_EMPTY = 2;

    private static int classifyForText(PersistentNode node) {
        switch (node.getNodeType()) {
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                return T_TEXT;
            case Node.ENTITY_REFERENCE_NODE: {
                // an entity reference that mixes text with other content cannot be replaced
                int result = T_EMPTY;
                for (PersistentNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    // Child kinds are combined recursively; other content before any text makes
                    // the whole reference T_OTHER, while other content after text raises error
                    // code 7.
                    switch (classifyForText(child)) {
                        case T_OTHER:
                            if (result == T_EMPTY) {
                                return T_OTHER;
                            }
                            throw new DomErrorException((short) 7);
                        case T_TEXT:
                            result = T_TEXT;
                            break;
                        default:
                            break;
                    }
                }
                return result;
            }
            default:
                return T_OTHER;
        }
    }

    public final Text replaceWholeText(String input) {
        Text result;

        // skip empty entity references at the start of the adjacent text
        PersistentNode textStart;
        // Empty entity references at the start of the run are skipped; nextSibling must not yield
        // null here, because the start node is always classified.
        for (textStart = findTextStart();
             classifyForText(textStart) == T_EMPTY;
             textStart = textStart.getNextSibling()) {
        }
        PersistentNode sibling = textStart.getNextSibling();
        PersistentNode textEnd = sibling;
        while (sibling != null) {
            int type = classifyForText(sibling);
            if (type == T_OTHER) {
                // done with contiguous text
                break;
            } else {
                sibling = sibling.getNextSibling();
                if (type == T_TEXT) {
                    // textEnd is kept one past the last text node, so empty references after the
                    // final text stay in place.
                    textEnd = sibling;  // node after the last text node
                }
            }
        }
        PersistentNode parent = textStart.getParent();
        if (parent != null) {
            // remove text nodes
            PersistentNode child = textStart;
            while (true) {
                PersistentNode next = child.getNextSibling();
                // Every node from the start up to textEnd is removed, this node included; a null
                // textEnd removes everything to the end of the parent.
                parent.removeNode(child);
                if (textEnd == null) {
                    if (next == null) {
                        break;
                    }
                } else if (textEnd.equals(next)) {
                    break;
                }
                child = next;
            }
        }

        // insert new text node
        if (input == null || input.length() == 0) {
            // An empty or null replacement leaves the run removed and returns null.
            return null;
        } else {
            // A read-only node cannot take a new value, so a fresh node of the same kind, text or
            // CDATA, is created in its place.
            if (getReadOnly()) {
                // the text node has been set readonly -- create a new text node
                Document doc = getDocument();
                if (getNodeType() == Node.CDATA_SECTION_NODE) {
                    result = doc.createCDATASection(input);
                } else {
                    result = doc.createTextNode(input);
                }
            } else {
                    // update this text node with the new node value
                result = this;
                setNodeValue(input);
            }
            if (parent != null) {
                if (textEnd == null) {
                    parent.appendNode(result);
                } else {
                    // The result goes where the removed run was, before textEnd or at the end of
                    // the parent.
                    parent.insertNodeBefore(result, textEnd);
                }
            }

        }

        return result;
    }

    /**
     * @return the following node as an XQueryValue instead of PersistentNode
     */
    public XQueryValue getFollowingValue() {
        return getFollowingNode();
    }

}
