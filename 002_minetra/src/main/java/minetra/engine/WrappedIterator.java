package minetra.engine;

import java.util.Collections;
import java.util.Iterator;

/**
 * Simple wrapper around an existing iterator.
 *
 * @param <T> type of items in the iterator.
 */
public final class WrappedIterator<T> extends ReadOnlyIterator<T>
{
    /**
     * Removal goes through to the wrapped iterator, so its own rules apply.
     */
    private final Iterator<? extends T> wrapped;

    /**
     * Private constructor, to be called from static utility of.
     *
     * @param wrapped the wrapped iterator.
     */
    private WrappedIterator(Iterator<? extends T> wrapped)
    {
        this.wrapped = wrapped;
    }

    /**
     * Factory method.
     *
     * @param wrapped iterator to be wrapped in this {@link WrappedIterator}
     * @param <T>     type of items in the iterator
     * @return an iterator of items of type t
     */
    public static <T> WrappedIterator<T> of(Iterator<? extends T> wrapped)
    {
        return new WrappedIterator<T>(wrapped);
    }

    /**
     * Returns an empty iterator.
     *
     * @param <T> type of items
     * @return an empty iterator
     */
    public static <T> WrappedIterator<T> empty()
    {
        // The shared empty set's iterator throws on next and remove.
        return WrappedIterator.of(Collections.<T>emptySet().iterator());
    }

    /**
     * Returns true if the wrapped iterator has more elements.
     * (In other words, returns true if next would return an element
     * rather than throwing an exception.)
     *
     * @return true if the wrapped iterator has more elements.
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
        return this.wrapped.hasNext();
    }

    /**
     * Returns the next element in the wrapped iterator.
     *
     * @return the next element in the wrapped iterator.
     * @see java.util.Iterator#next()
     */
    public T next()
    {
        return this.wrapped.next();
    }

    /**
     * Removes from the underlying collection the last element returned
     * by this iterator.  This method can be called only once per
     * call to {@link #next}.  The behavior of an iterator is unspecified if
     * the underlying collection is modified while the iteration is in
     * progress in any way other than by calling this method.
     */
    @Override
    public void remove()
    {
        this.wrapped.remove();
    }
}
