/*
 * Stand-in for the W3C DOM Level 3 Abstract Schemas draft interfaces (org.w3c.dom.as), which no
 * registry serves (Xerces' org.apache.xerces.dom3.as is a later, different draft). Only the
 * members that the project's classes implement and call are declared.
 */
package org.w3c.dom.as;

public interface ASElementDecl extends ASObject {
    boolean getStrictMixedContent();

    void setStrictMixedContent(boolean strictMixedContent);

    ASDataType getElementType();

    void setElementType(ASDataType elementType);

    boolean getIsPCDataOnly();

    void setIsPCDataOnly(boolean isPCDataOnly);

    short getContentType();

    void setContentType(short contentType);

    ASContentModel getASContentModel();

    void setASContentModel(ASContentModel asContentModel);

    ASNamedObjectMap getASAttributeDecls();

    void setASAttributeDecls(ASNamedObjectMap asAttributeDecls);

    void addASAttributeDecl(ASAttributeDecl attributeDecl);

    ASAttributeDecl removeASAttributeDecl(ASAttributeDecl attributeDecl);
}
