package minetra.engine;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

/**
 * An error reported to a DOMErrorHandler. An error found while parsing may be postponed until the
 * node it belongs to exists; its related node is then filled in.
 */
public class DomError implements DOMError {
    private final short severity;
    private final String message;
    /**
     * Not final, so setType can change the error's type after it is built.
     */
    private String type;
    private final Object relatedException;
    private final Object relatedData;
    private DOMLocator location;
    private boolean postponed;

    public DomError(short severity, String message, String type, Object relatedException,
            Object relatedData, DOMLocator location) {
        this.severity = severity;
        this.message = message;
        this.type = type;
        this.relatedException = relatedException;
        this.relatedData = relatedData;
        this.location = location;
    }

    public short getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getRelatedException() {
        return relatedException;
    }

    public Object getRelatedData() {
        return relatedData;
    }

    public DOMLocator getLocation() {
        return location;
    }

    /** Points the location at the node the error belongs to, keeping line and column. */
    public void setRelatedNode(Node node) {
        // A DomLocator already present is updated in place so its line and column survive; any
        // other locator, or null, is replaced by one that knows only the node.
        if (location instanceof DomLocator) {
            ((DomLocator) location).setNode(node);
        } else {
            location = new DomLocator(node);
        }
    }

    /** Marks the error as waiting for a node to be delivered with. */
    public void postpone() {
        // Nothing in this class clears the flag again.
        postponed = true;
    }

    public boolean isPostponed() {
        return postponed;
    }

    @Override
    public String toString() {
        // Gives only the message, without severity or type.
        return message;
    }
}
