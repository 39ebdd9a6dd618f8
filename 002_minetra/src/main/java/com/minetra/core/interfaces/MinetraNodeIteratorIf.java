/*
 * Declares an iterator over MinetraNodeIf values that returns MinetraNodeIf from next and adds a
 * size method alongside hasNext and remove.
 */
package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;

/**
 * Iterator over nodes.
 */
public interface MinetraNodeIteratorIf extends IterableIterator<MinetraNodeIf> {
    public MinetraNodeIf next();

    public boolean hasNext();

    public int size();

    public void remove();
}
