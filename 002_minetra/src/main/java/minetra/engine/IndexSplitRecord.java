/*
 * Writes and replays a log record for a B-tree page split. logPageSplit packs the root, parent,
 * old, new and next child pages, the parent key number, the split key and the new child's data
 * (minus its first 19 bytes) into a session record buffer. It logs that buffer and returns the lsn
 * from session.logRecord. redoPage reads the same fixed offsets back and hands them to a
 * ConcurrentBTreeIndex on the root page to repeat the split. The record type 25 ties the two
 * together.
 */
package minetra.engine;

public final class IndexSplitRecord
        extends IndexLogRecord
{
    public static long logPageSplit(final DbSession session,
                                    final long rootpage,
                                    final long parent,
                                    final long oldchild,
                                    final long newchild,
                                    final long nextchild,
                                    final int parentkeynum,
                                    final byte[] splitKey,
                                    final byte[] newchildData,
                                    final long prevLSN)
    {
        // The first 19 bytes of the new child's data are not logged
        final int maxSize = 66 + splitKey.length + newchildData.length - 19;
        // The header is 66 bytes, and the key and trimmed data follow it; for example, a 10-byte
        // key and 100-byte child data give 66 + 10 + 81 = 157 bytes.
        final byte[] record = session.getRecordBuffer(maxSize);
        setType(record, 25);
        setPrevLSN(record, prevLSN);
        setPageId(record, parent);
        setRootPage(record, rootpage);
        Page.writeLong48(record, 39, oldchild);
        Page.writeLong48(record, 46, newchild);
        Page.writeLong48(record, 53, nextchild);
        Page.writeShort(record, 60, parentkeynum);
        // Both lengths are stored as shorts so redoPage can split the variable tail: the key
        // starts at 66 and the data follows right after it.
        Page.writeShort(record, 62, splitKey.length);
        Page.writeShort(record, 64, newchildData.length - 19);
        System.arraycopy(splitKey, 0, record, 66, splitKey.length);
        System.arraycopy(
                newchildData, 19,
                record, 66 + splitKey.length,
                newchildData.length - 19);
        final long lsn = session.logRecord(record, record.length);
        return lsn;
    }

    @Override
    public int getType()
    {
        return 25;
    }

    @Override
    public void undo(final DbSession session, final byte[] record, final long prevLSN)
    {
    }

    @Override
    public void redoPage(final DbSession session,
                         final byte[] record,
                         final long lsn,
                         final long pageid)
    {
        // These offsets must mirror the ones written in logPageSplit.
        final long rootpage = getRootPage(record);
        final long oldchild = Page.readLong48(record, 39);
        final long newchild = Page.readLong48(record, 46);
        final long nextchild = Page.readLong48(record, 53);
        final int parentkeynum = Page.readUnsignedShort(record, 60);
        final int keylen = Page.readUnsignedShort(record, 62);
        final byte[] splitKey = new byte[keylen];
        System.arraycopy(record, 66, splitKey, 0, keylen);
        final int len = Page.readUnsignedShort(record, 64);
        final byte[] newchildData = new byte[len];
        System.arraycopy(record, 66 + keylen,
                         newchildData, 0, len);
        final ConcurrentBTreeIndex index = new ConcurrentBTreeIndex(session, rootpage);
        index.redoInsertSplit(pageid, oldchild, newchild, nextchild, parentkeynum,
                         splitKey, newchildData, lsn);
    }
}
