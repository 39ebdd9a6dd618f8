package com.minetra.dom.interfaces;

/**
 * Represents a single MineTra/DB XML datamodel instance, 
 * that is either a Range or a Point.
 */
public interface MinetraLocationIf {
    /** @see #getLocationType() */
    public static final short POINT = 301;
    
    /** @see #getLocationType() */
    public static final short RANGE = 302;    
    
    
    /**
     * Get the type of this Location object.
     * 
     * @return the type of this Location object, which is either POINT or RANGE
     */
    short getLocationType();
}
