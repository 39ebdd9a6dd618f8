/*
 * Abstract contract for index page and record storage, with no implementation here. beginRecord
 * returns an IndexCursor that endRecord takes back. Pages are read by segment and number, or
 * fetched for an ExecutionPlan. A next-id counter can be taken, peeked at or set.
 */
package minetra.engine;

public abstract class ConcurrentIndexStore {
    public abstract void writeHeader(byte[] entry);

    public abstract void writeTrailer(byte[] entry);

    public abstract IndexCursor beginRecord(
        byte[] entry,
        byte[] addart,
        boolean index,
        boolean xdef,
        boolean table,
        boolean waitForSync,
        boolean createSpace);

    public abstract void endRecord(IndexCursor cursor);

    public abstract Stamped readPage(
        byte[] segmentid,
        int pageno);

    public abstract Stamped fetchPage(
        ExecutionPlan plan,
        byte[] segmentid,
        byte[] pageno);

    public abstract long allocatePages(int segmentid, long pageno);

    public abstract long[] getFreePages();

    public abstract long getStoragePages();

    public abstract void compact();

    public abstract long allocateNextId();

    public abstract long peekNextId();

    public abstract void setNextId(long id);
}
