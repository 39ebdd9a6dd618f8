package com.minetra.dom.interfaces;

/**
 * RANGE locations are specified in XPointer as starting and ending points.
 * 
 * @see MinetraLocationIf 
 */
public interface MinetraRangeIf {

    /**
     * Get the starting point of the range represented by this location.
     * 
     * @return the starting point of the range.
     */
    MinetraPointIf getStartPoint();

    /**
     * Get the ending point of the range represented by this location.
     * 
     * @return the ending point of the range.
     */
    MinetraPointIf getEndPoint();

}
