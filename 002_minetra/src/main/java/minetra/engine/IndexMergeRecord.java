package minetra.engine;

public final class IndexMergeRecord extends IndexLogRecord
{
    /**
     * Writes an <code>IndexMergeRecord</code>.
     *
     * @param rootpage the root page of the index.
     * @param ancestor the ancestor page.
     * @param keynum the key number.
     * @param back the backward page.
     * @param forw the forward page.
     * @param prevLSN the LSN of the previous record.
     * @return the LSN of the record.
     **/
    public static long write(
        DbSession session,
        long rootpage,
        long ancestor,
        int keynum,
        long back,
        long forw,
        long prevLSN)
    {
        byte[]	record;

        // record size 55, type 27; keynum at offset 39, back at 41, forw at 48
        record = session.getRecordBuffer(55);
        // Type 27 must match getType(). The offsets must match those redo reads: keynum is 2 bytes
        // at 39, back is 6 bytes at 41 to 46, and forw is 6 bytes at 48 to 53, all inside the
        // 55-byte record.
        setType(record, 27);
        setPrevPageLSN(record, prevLSN);
        // The page id written is the ancestor page. redoPage receives it as pageid and applies the
        // merge there.
        setPageId(record, ancestor);
        setRootPage(record, rootpage);
        Page.writeShort(record, 39, keynum);
        // back and forw are stored in 48 bits, so page ids must be below 2^48 to survive the round
        // trip.
        Page.writeLong48(record, 41, back);
        Page.writeLong48(record, 48, forw);
        return session.logRecord(record, 55);
    }

    public int getType()
    {
        return 27;
    }

    /**
     * Nothing is done on undo for this record type.
     */
    public void undo(DbSession session, byte[] record, long prevLSN)
    {
    }

    public void redoPage(DbSession session, byte[] record, long lsn, long pageid)
    {
        long rootpage;
        int keynum;
        long back;
        long forw;
        ConcurrentBTreeIndex index;

        rootpage = getRootPage(record);
        // Read back as an unsigned 16-bit value, so only 0 to 65535 round-trips unchanged.
        keynum = Page.readUnsignedShort(record, 39);
        back = Page.readLong48(record, 41);
        forw = Page.readLong48(record, 48);
        // Redo needs only the root page from the record, the page id and the LSN. No index state
        // from before the crash is used.
        index = new ConcurrentBTreeIndex(session, rootpage);
        index.redoMerge(pageid, keynum, back, forw, lsn);
    }
}
