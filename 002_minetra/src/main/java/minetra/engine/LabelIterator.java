/*
 * Presents an iterator over NodeLabel objects as an iterator over their label strings, passing
 * hasNext, next and remove through to the wrapped iterator one-for-one.
 */
package minetra.engine;

import java.util.Iterator;

/**
 * An iterator over the labels of label cursors
 */
public final class LabelIterator extends ReadOnlyIterator<String>
{
    private final Iterator<NodeLabel> iterator;

    public LabelIterator(Iterator<NodeLabel> itr)
    {
        this.iterator = itr;
    }

    public boolean hasNext()
    {
        return iterator.hasNext();
    }

    public String next()
    {
        // At the end this fails in whatever way the wrapped iterator's next does.
        return iterator.next().getLabel();
    }

    @Override
    public void remove()
    {
        // Removes the NodeLabel whose label was last returned, if the wrapped iterator supports
        // removal.
        iterator.remove();
    }
}
