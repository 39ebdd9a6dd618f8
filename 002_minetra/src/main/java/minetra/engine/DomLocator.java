/*
 * Carries an error location for the DOM DOMLocator interface, either as a URI with line and column
 * or as a related node, with -1 marking a position that is not known.
 */
package minetra.engine;

import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

public class DomLocator implements DOMLocator {

    private int lineNumber = -1;
    private int columnNumber = -1;
    private int offset = -1;
    private Node relatedNode;
    private String uri;

    public DomLocator(String uri, int lineNumber, int columnNumber) {
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.uri = uri;
    }

    /**
     * Line and column keep their -1 default with this constructor.
     */
    public DomLocator(Node relatedNode) {
        this.relatedNode = relatedNode;
    }

    public void setNode(Node relatedNode) {
        this.relatedNode = relatedNode;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    /**
     * Byte offsets are not tracked, so this reports -1.
     */
    public int getByteOffset() {
        return -1;
    }

    public int getUtf16Offset() {
        return offset;
    }

    public Node getRelatedNode() {
        return relatedNode;
    }

    public String getUri() {
        return uri;
    }
}
