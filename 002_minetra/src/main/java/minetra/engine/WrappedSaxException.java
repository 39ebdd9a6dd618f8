package minetra.engine;

import org.xml.sax.SAXException;

/**
 * SAXException that always carries the wrapped exception as its cause.
 */
@SuppressWarnings("serial")
public class WrappedSaxException extends SAXException {

    /**
     * Wraps the given exception, setting it as cause if the superclass did not.
     */
    public WrappedSaxException(Exception s) {
        // If the superclass constructor did not set a cause, it is set here so getCause is never
        // null for a non-null argument.
        super(s);
        if (getCause() == null) {
           initCause(s);
        }
    }

}
