/*
 * Handles DOM errors raised during document normalization. Warnings are accepted and processing
 * continues. Errors and fatal errors stop processing by throwing: an underlying exception attached
 * to the error is passed on, and otherwise describeError builds a one-line message for a
 * MinetraException.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

public class DomErrorReporter implements DOMErrorHandler {

    public boolean handleError(DOMError error) {
        // Returning true tells the DOM implementation to continue, and that happens only for
        // warnings.
        if (error.getSeverity() != DOMError.SEVERITY_WARNING) {
            Object related = error.getRelatedException();
            if (related != null) {
                // Runtime exceptions are rethrown unchanged so their type reaches the caller;
                // checked ones are wrapped instead.
                if (related instanceof RuntimeException) {
                    throw (RuntimeException) related;
                } else {
                    throw new MinetraException(MinetraException.NORMALIZE_DOCUMENT_ERROR, error.getRelatedException());
                }
            }
            throw new MinetraException(MinetraException.NORMALIZE_DOCUMENT_ERROR, describeError(error));
        }
        return true;
    }

    /**
     * Builds text such as "[Error] 3:7:42[item]: a.xml:bad value" from the severity, line, column,
     * UTF-16 offset, related node name, URI file name and message. Without a locator the result is
     * just "[Error] :bad value".
     */
    private String describeError(DOMError e) {
        short severity = e.getSeverity();
        StringBuilder b = new StringBuilder();
        b.append("[");
        if (severity == DOMError.SEVERITY_WARNING) {
            b.append("Warning");
        } else if (severity == DOMError.SEVERITY_ERROR) {
            b.append("Error");
        } else {
            b.append("FatalError");
        }

        b.append("] ");
        DOMLocator l = e.getLocation();
        if (l != null) {
            b.append(l.getLineNumber());
            b.append(":");
            b.append(l.getColumnNumber());
            b.append(":");
            b.append(l.getUtf16Offset());
            Node related = l.getRelatedNode();
            if (related != null) {
                b.append("[");
                b.append(related.getNodeName());
                b.append("]");
            }
            String systemId = l.getUri();
            if (systemId != null) {
                // Only the part after the last slash is kept, so "file:/data/a.xml" shows as
                // "a.xml".
                int index = systemId.lastIndexOf('/');
                if (index != -1) {
                    systemId = systemId.substring(index + 1);
                }
                b.append(": ");
                b.append(systemId);
            }
        }
        b.append(":");
        b.append(e.getMessage());
        return new String(b);
    }
}
