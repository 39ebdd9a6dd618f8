/*
 * Stand-in for the W3C DOM Level 3 Abstract Schemas draft interfaces (org.w3c.dom.as), which no
 * registry serves (Xerces' org.apache.xerces.dom3.as is a later, different draft). Only the
 * members that the project's classes implement and call are declared.
 */
package org.w3c.dom.as;

public interface ASContentModel extends ASObject {
    short getListOperator();

    void setListOperator(short listOperator);

    int getMinOccurs();

    void setMinOccurs(int minOccurs);

    int getMaxOccurs();

    void setMaxOccurs(int maxOccurs);

    ASObjectList getSubModels();

    void setSubModels(ASObjectList subModels);

    void removesubModel(ASObject oldObject);

    ASObject insertBeforeSubModel(ASObject newObject, ASObject refObject);

    int appendsubModel(ASObject newObject);
}
