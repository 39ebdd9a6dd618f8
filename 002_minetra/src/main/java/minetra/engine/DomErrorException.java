/*
 * Builds a DOMException with a code and message and, when one is given, records the underlying
 * exception as its cause; the one-argument form uses an empty message.
 */
package minetra.engine;

import org.w3c.dom.DOMException;

/**
 * DOMException that can carry the exception that caused it.
 */
public class DomErrorException extends DOMException {
    public DomErrorException(short code, String message, Exception e) {
        super(code, message);
        if (getCause() == null) {
            initCause(e);
        }
    }

    public DomErrorException(short code, String message) {
        super(code, message);
    }

    public DomErrorException(short code) {
        this(code, "");
    }
}
