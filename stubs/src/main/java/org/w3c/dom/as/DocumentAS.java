/*
 * Stand-in for the W3C DOM Level 3 Abstract Schemas draft interfaces (org.w3c.dom.as), which no
 * registry serves (Xerces' org.apache.xerces.dom3.as is a later, different draft). Only the
 * members that the project's classes implement and call are declared.
 */
package org.w3c.dom.as;

/** The abstract-schema view of a document; the project calls none of its draft members. */
public interface DocumentAS {
}
