/*
 * Stand-in for the W3C DOM Level 3 Abstract Schemas draft interfaces (org.w3c.dom.as), which no
 * registry serves (Xerces' org.apache.xerces.dom3.as is a later, different draft). Only the
 * members that the project's classes implement and call are declared.
 */
package org.w3c.dom.as;

public class ASException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public short code;

    public ASException(short code, String message) {
        super(message);
        this.code = code;
    }
}
