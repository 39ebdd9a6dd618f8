package com.minetra.util.interfaces;

import java.util.Iterator;

/**
 * An iterator that can also be used as an Iterable, so a result can be walked with a for-each
 * loop. Implementations return themselves from iterator(), so it can be walked once.
 *
 * @param <T> the type returned by the iterator.
 */
public interface IterableIterator<T> extends Iterator<T>, Iterable<T> {
}
