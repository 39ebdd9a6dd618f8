package com.minetra.dom.interfaces;

import org.w3c.dom.NodeList;

/**
 * interface for dom node lists.
 * 
 * The X-Hive specific extension of the DOM NodeList interface.
 */
public interface MinetraNodeListIf extends NodeList {
    // ------------------------------------------------------------
    // W3C specific functionality
    // ------------------------------------------------------------

    /**
     * Returns the MinetraNodeIf at index.
     * 
     * @param index
     *            the index of the requested node
     * @return the node found at index or null when no such item exists
     */
    MinetraNodeIf item(int index);

}   // interface MinetraNodeListIf
