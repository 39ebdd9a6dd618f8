package minetra.engine;

import java.util.NoSuchElementException;

/**
 * Iterates over a list of longs, fetching the next batch from the session
 * when the current one is used up.
 */
public final class LongIterator implements Stamped {
    private final RemoteSession session;
    private final int id;
    private long[] values;
    private int index;

    /**
     * A null values array means the iterator starts out empty and never fetches from the session.
     */
    public LongIterator(RemoteSession session, int id, long[] values) {
        this.session = session;
        this.id = id;
        this.values = values;
    }

    public boolean hasTimestamp() {
        if (values == null) {
            return false;
        } else if (index < values.length) {
            return true;
        } else {
            // When the current batch is used up, the next one is fetched by id. A null result ends
            // the iteration for good.
            values = session.getValues(id);
            index = 0;
            return values != null;
        }
    }

    public long getTimestamp() {
        if (!hasTimestamp()) {
            throw new NoSuchElementException();
        } else {
            // hasTimestamp may have swapped in a new batch, so this read happens only after that
            // check.
            return values[index++];
        }
    }
}
