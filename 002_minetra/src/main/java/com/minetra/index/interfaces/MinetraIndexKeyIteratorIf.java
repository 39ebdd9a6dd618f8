package com.minetra.index.interfaces;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.util.interfaces.IterableIterator;

/**
 * Key-iterator over an index.
 */
public interface MinetraIndexKeyIteratorIf extends IterableIterator<Object> {
    /**
     * Get the nodes for this key.
     *
     * @return the {@link com.minetra.core.interfaces.MinetraNodeIteratorIf iterator with nodes} for this key
     */
    MinetraNodeIteratorIf getNodes();
}
