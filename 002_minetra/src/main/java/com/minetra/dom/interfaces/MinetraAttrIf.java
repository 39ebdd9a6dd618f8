package com.minetra.dom.interfaces;

import org.apache.xerces.xs.AttributePSVI;
import org.w3c.dom.Attr;

/**
 * X-Hive Extensions to the {@link org.w3c.dom.Attr Attr} interface.
 */
public interface MinetraAttrIf extends Attr, MinetraNodeIf, AttributePSVI {
    /**
     * Query the owner element of this attribute.
     */
    MinetraElementIf getOwnerElement();
}
