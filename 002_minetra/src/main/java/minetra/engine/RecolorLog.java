/*
 * Writes and replays a 51-byte log record of type 33 that names a tree root page and three
 * page/offset pairs. writeSplit fills the record's header and fields and hands the buffer to the
 * session. On redo, redoPage reads the same field offsets, rebuilds a BTreeIndex on the recorded
 * root and passes it the target page and those pairs through logColors.
 */
package minetra.engine;

/**
 * Log record for a RB-tree recoloring and rotation.
 */
public final class RecolorLog extends LogRecordBase
{
    public static long writeSplit (DbSession dbSession, long rootPage, long page0, int offset0,
        long page1, int offset1, long page2, int offset2)
    {
        // The size 51 is the end of the last field, offset2, which is a 2-byte short at byte 49.
        byte[] buf = dbSession.getRecordBuffer (51);

        setType (buf, 33);
        setPrevLSN (buf, dbSession.getLastLsn());
        setPageId (buf, page0);
        setRootPage (buf, rootPage);
        // page0 sits in the header's page id field, so only the offsets and the other two pages
        // need their own bytes.
        Page.writeShort (buf, 31, offset0);
        Page.writeLong48 (buf, 33, page1);
        Page.writeShort (buf, 40, offset1);
        Page.writeLong48 (buf, 42, page2);
        Page.writeShort (buf, 49, offset2);
        return dbSession.logRecord (buf, 51);
    }

    @Override
    public int getType()
    {
        return 33;
    }

    @Override
    public void redoPage(DbSession dbSession, byte[] buf, long nextLsn, long pageId)
    {
        // These offsets must match the ones writeSplit uses.
        long rootPageId = getRootPage (buf);
        int offset0 = Page.readUnsignedShort (buf, 31);
        long page1 = Page.readLong48 (buf, 33);
        int offset1 = Page.readUnsignedShort (buf, 40);
        long page2 = Page.readLong48 (buf, 42);
        int offset2 = Page.readUnsignedShort (buf, 49);
        BTreeIndex index = new BTreeIndex (dbSession, rootPageId);
        index.logColors (pageId, offset0, page1, offset1, page2, offset2, nextLsn);
    }
}
