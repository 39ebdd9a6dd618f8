/*
 * Adapts a MinetraLocationIteratorIf into an unordered XPathNodeIterator that pulls nodes one at a
 * time from the wrapped iterator. getFirstBooleanNode just takes the next node, getFirstNode is
 * rejected, and the size comes from the wrapped iterator.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.error.MinetraException;

public class IteratorSequence extends XPathNodeIterator
{
    private MinetraLocationIteratorIf iterator;

    public IteratorSequence(MinetraLocationIteratorIf iterator) throws XPathException
    {
        this.iterator = iterator;
        ordered = false;
    }

    @Override
    public PathNode getFirstNode() throws XPathException
    {
        // Callers must start with getFirstBooleanNode; getFirstNode always throws an internal
        // error.
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "unexpected call to MinetraLocationIteratorIf.getMin()");
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException
    {
        return getNextNode();
    }

    @Override
    public PathNode getNextNode() throws XPathException
    {
        // Returns null once the wrapped iterator is exhausted.
        return iterator.hasNext() ? (PathNode)iterator.next() : null;
    }

    @Override
    public int getSize() throws XPathException
    {
        return iterator.size();
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
    {
        // The copy wraps the same iterator object, so advancing either one consumes nodes for
        // both.
        return new IteratorSequence(iterator);
    }
}
