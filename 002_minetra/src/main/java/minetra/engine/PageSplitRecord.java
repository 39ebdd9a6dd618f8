/*
 * Writes and replays the log record for a B-tree page split. The record holds the parent page, the
 * tree's root page, the new page's id and level, and a code.
 */
package minetra.engine;

/** Log record for a B-tree page split */
public final class PageSplitRecord extends LogRecordBase
{
    public static long logPageSplit(DbSession session, 
                                    long rootpage, long parent, long newPageId, int newPageLevel, int code,
                                    long prevLSN)
    {
        // The buffer is 43 bytes long, which is where the 4-byte code written at offset 39 ends.
        byte[] record = session.getRecordBuffer(43);
        setType(record, 32);
        setPrevLSN(record, prevLSN);
        setPageId(record, parent);
        setRootPage(record, rootpage);
        // The new page id is stored in 48 bits, so only the low six bytes of the long are kept.
        Page.writeLong48(record, 31, newPageId);
        Page.writeByte(record, 38, newPageLevel);
        Page.writeInt(record, 39, code);

        return session.logRecord(record, 43);
    }

    @Override
    public int getType()
    {
        return 32;
    }

    @Override
    public void redoPage(DbSession session, byte[] record, long lsn, long pageid)
    {
        // Redo reads back the same offsets that logPageSplit wrote, rebuilds the tree from its
        // root page, and replays the split at this record's LSN.
        long rootpage = getRootPage(record);
        long newPageId = Page.readLong48(record, 31);
        int newPageLevel = Page.readUnsignedByte(record, 38);
        int code = Page.readInt(record, 39);
        BTreeIndex tree = new BTreeIndex(session, rootpage);

        tree.logSplit(pageid, newPageId, newPageLevel, code, lsn);
    }
}
