/*
 * Node iterator with no elements: hasNext is always false, size is 0 and next throws
 * NoSuchElementException.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.NoSuchElementException;

public final class EmptyDocumentNodeIterator extends ReadOnlyIterator<MinetraNodeIf> implements DocumentNodeIterator {

    public boolean hasNext() {
        return false;
    }

    public PersistentNode next() {
        throw new NoSuchElementException();
    }

    public int size() {
        return 0;
    }
}
