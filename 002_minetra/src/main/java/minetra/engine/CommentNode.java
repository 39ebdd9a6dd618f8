/*
 * Represents an XML comment as a DOM Comment node kept in a page slot. createComment builds the
 * record by passing 7 and the text to createRecord. cloneIn copies a comment into another document
 * by creating a new comment there with the same node value. asString and getTextValue both return
 * getData, and toDebugString wraps a shortened form of the text in comment markers.
 */
package minetra.engine;

import org.w3c.dom.Comment;
import org.w3c.dom.Node;

public class CommentNode extends CommentRecord implements Comment {
    public CommentNode(Page page, int slot) {
        super(page, slot);
    }

    public static CommentNode createComment(DocumentNode document, String content) {
        return createRecord(document, 7, content);
    }

    public CommentNode cloneIn(DocumentNode document) {
        return document.createComment(getNodeValue());
    }

    @Override
    public String asString() {
        return getData();
    }

    // Node

    @Override
    public String getNodeName() {
        return "#comment";
    }

    @Override
    public short getNodeType() {
        return Node.COMMENT_NODE;
    }

    // Comment extension

    public short getByteCode() {
        return 318;
    }

    public short getNodeCode() {
        return 318;
    }

    public String getTextValue() {
        return getData();
    }

    @Override
    public String toDebugString() {
        String debugString = getData();
        if (debugString.length() > 10) {
            // Example: "hello world!" has 12 characters, so it is cut to "hello worl" and printed
            // as <!--hello worl...-->.
            debugString = debugString.substring(0, 10) + "...";
        }
        return "<!--" + debugString + "-->";
    }
}
