package com.minetra.dom.interfaces;

import org.apache.xerces.xs.ElementPSVI;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Interface to X-Hive specific and non-standard features of
 * {@link org.w3c.dom.Element Element} nodes in X-Hive.
 */
public interface MinetraElementIf extends Element, MinetraNodeIf, ElementPSVI {
    
    /**
     * Gets an attribute node of the element by name.
     * 
     * @param name the name of the attribute.
     * @return the attribute node or null
     */
    MinetraAttrIf getAttributeNode(String name);

    /**
     * Adds an attribute node to the element, replacing an already existing attribute.
     * 
     * @param attr the attribute to add.
     * @return the attribute that was replaced, if no previous attribute exists this is null
     */
    MinetraAttrIf setAttributeNode(Attr attr);

    /**
     * removes an attribute node from the element.
     * 
     * @param attr the attribute to remove.
     * @return the attribute that was removed
     */
    MinetraAttrIf removeAttributeNode(Attr attr);

    /**
     * Returns the descendant elements with the passed name. 
     * 
     * @param name the tag name of elements for which we look
     */
    MinetraNodeListIf getElementsByTagName(String name);

    /**
     * Gets an attribute node by namespace URI and local name.
     * 
     * @param namespaceURI
     * @param localName
     * 
     * @return Minetra Attribute of the Element
     */
    MinetraAttrIf getAttributeNodeNS(String namespaceURI, String localName);

    /**
     * Adds a namespaced attribute node to the element.
     * 
     * @param attr the attribute, which has a namespaceURI and a localName.
     * 
     * @return the previous Attribute or null if it did not exist
     */
    MinetraAttrIf setAttributeNodeNS(Attr attr);

    /**
     * Returns the descendant elements with a given namespaceURI and localName
     * 
     * @see #getElementsByTagName(String)
     */
    MinetraNodeListIf getElementsByTagNameNS(String namespaceURI, String localName);

}
