package com.minetra.dom.interfaces;

/**
 * POINT locations are specified in XPointer as a Node object and an index. 
 * 
 * @see MinetraLocationIf 
 */
public interface MinetraPointIf {
    /**
     * Get the container node.
     * 
     * @return the container node represented by the Location object.  
     */
    MinetraNodeIf getContainerNode();

    /**
     * Get the index.
     * 
     * @return the index.  
     */
    int getIndex();

}
