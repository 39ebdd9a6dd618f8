/*
 * Stand-in for the W3C DOM Level 3 Abstract Schemas draft interfaces (org.w3c.dom.as), which no
 * registry serves (Xerces' org.apache.xerces.dom3.as is a later, different draft). Only the
 * members that the project's classes implement and call are declared.
 */
package org.w3c.dom.as;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

public interface ASDOMBuilder extends LSParser {
    ASModel getAbstractSchema();

    void setAbstractSchema(ASModel abstractSchema);

    ASModel parseASURI(String uri, String schemaType) throws Exception;

    ASModel parseASInputSource(LSInput is, String schemaType) throws Exception;
}
