/*
 * Declares an iterator over MinetraLocationIf values that moves both ways: next and hasNext step
 * forward, previous and hasPrevious step backward, and size returns an int.
 */
package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

/**
 * Iterator over locations, in both directions.
 */
public interface MinetraLocationIteratorIf extends IterableIterator<MinetraLocationIf> {
    public MinetraLocationIf next();

    public boolean hasNext();

    public MinetraLocationIf previous();

    public boolean hasPrevious();

    public int size();
}
