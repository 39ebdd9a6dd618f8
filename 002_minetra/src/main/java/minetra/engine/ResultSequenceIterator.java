package minetra.engine;

import java.util.NoSuchElementException;

/**
 * Iterator over the values of a {@link ResultSequence}, read lazily one ahead. After
 * {@link #close()} it yields nothing more.
 */
public class ResultSequenceIterator extends ReadOnlyIterator<XQueryValue> {
    private ResultSequence source;
    private XQueryValue next;

    public ResultSequenceIterator(ResultSequence source) {
        this.source = source;
    }

    public boolean hasNext() {
        // At most one value is fetched ahead. A null from getNext means no value, and the source
        // is asked again on each later call.
        if (next == null && source != null)
            next = source.getNext();
        return next != null;
    }

    public XQueryValue next() {
        if (!hasNext())
            throw new NoSuchElementException();
        XQueryValue value = next;
        // The cached value is cleared so the next hasNext pulls a fresh value instead of returning
        // this one again.
        next = null;
        return value;
    }

    /** Releases the sequence; an extension function that kept the iterator sees it end. */
    public void close() {
        source = null;
        next = null;
    }
}
