package minetra.engine;

/**
 * Yields the keys on which all cursors agree and matches holds; 0 is the end marker, so a key of 0
 * is never yielded.
 */
public abstract class AbstractMergeIterator implements Stamped
{
    public ScoredPositionQueue pending;
    public Cursor head, tail;
    /**
     * Once false it stays false, and every later search returns 0.
     */
    private boolean hasMore = true;
    /**
     * 0 means nothing is cached; otherwise it holds a found key not yet taken by getTimestamp.
     */
    private long cached;

    /**
     * On creation, the given {@link PositionalIterator}s are 'next()'ed to yield
     * any values they might have. 
     */
    public AbstractMergeIterator(PositionalIterator[] tps)
    {
        // Build and prepare the initial queue
        this.pending = buildQueue(tps);
        // then move all cursors from the pending queue into the list
        if (this.pending != null) {
            pqToList();
        }
    }

    private static ScoredPositionQueue buildQueue(PositionalIterator[] tps)
    {
        ScoredPositionQueue pq = new ScoredPositionQueue();
        for (int i = 0; i < tps.length; i++) {
            Cursor pp =
                new Cursor(tps[i], i);
            // The intersection of the inputs is empty when any input is empty, so no queue is
            // built.
            if (!pp.next()) {
                // This input is exhausted immediately, so we have no results
                return null;
            }
            pq.add(pp);
        }
        return pq;
    }

    /**
     * Returns true in case the iterator can yield a value (timestamp) greater
     * than 0. The value is searched for until {@link #matches} holds.
     */
    public boolean hasTimestamp()
    {
        // 0 serves as the end marker, so a timestamp of 0 can never be returned.
        if (cached == 0) {
            cached = findNextValue();
        }
        return cached != 0;
    }

    /**
     * Returns the next timestamp - cached in {@link #hasTimestamp}.
     */
    public long getTimestamp()
    {
        // Clearing the cache makes the next hasTimestamp search again; without a prior
        // hasTimestamp this returns 0.
        long result = cached;
        cached = 0;
        return result;
    }

    /**
     * Finds the next value (cached in {@link #hasTimestamp}) and returns it,
     * or 0 in case there is no next value.
     */
    private long findNextValue()
    {
        long result = 0;
        // pending is null only when some input was empty at construction; then no key is ever
        // found.
        if (this.pending != null) {
            while (result == 0 && hasMore) {
                // Cursors are kept in ascending key order, and the head is advanced until it
                // reaches the tail key; then it is moved last, so the smallest cursor is always
                // tried next.
                while (head.key < tail.key) {
                    // advance the head cursor
                    do {
                        // A false result from next ends the whole search once the head has been
                        // moved last.
                        hasMore = head.next();
                    }
                    while (head.key < tail.key);
                    firstToLast();
                    if (!hasMore) {
                        return 0;
                    }
                }
                // All cursors now share one key; matches decides whether that key is yielded
                // before the tail moves on.
                if (matches()) {
                    result = head.key;
                }
                // The tail moves past the key just handled so the next round cannot yield it
                // again; if it has no next value the loop stops.
                hasMore = tail.next();
            }
        }
        return result;
    }

    /**
     * Indicates whether the current value for all (or at least minimum) sources
     * matches.
     */
    public abstract boolean matches();

    // ---- methods to deal with the pending queue of cursors ----------

    /**
     * Moves the cursors from the pending priority queue into a linked list,
     * in queue order.
     */
    public final void pqToList()
    {
        head = null;
        Cursor pp;
        // The queue is drained in order, so head has the smallest key and tail the largest.
        for (tail = null; (pp = pending.poll()) != null;) {
            if (tail != null) {
                tail.next = pp;
            } else {
                head = pp;
            }
            tail = pp;
            pp.next = null;
        }
    }

    /**
     * Moves the head cursor to the end, making it the last in
     * the list of cursors.
     */
    public final void firstToLast()
    {
        // Needs a non-empty list; with one cursor, head and tail stay the same node.
        tail.next = head;
        // Order matters: tail is linked to head before tail moves, and the new tail's next is
        // cleared last, or the list would close into a cycle.
        tail = head;
        head = head.next;
        tail.next = null;
    }
}
