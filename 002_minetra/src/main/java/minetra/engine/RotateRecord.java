/*
 * Logs and replays a tree rotation that involves a grandparent, a parent and a child page.
 * logRotation packs the page ids, slot offsets, the values p, q and m, and a color into a 68-byte
 * record of type 34, chained to the session's last LSN. redoPage reads the same fields back from
 * identical offsets and hands them to BTreeIndex.redoRotation, so the write and read layouts must
 * be changed together.
 */
package minetra.engine;

public final class RotateRecord extends LogRecordBase {

    public static long logRotation(DbSession session,
            long rootPage,
            long gpPageId, int gpChildOffset,
            long parentPageId, int parentMiddleOffset,
            long childPageId, int childParentOffset,
            int p, int q, int m,
            int parentOffset, int parentColor,
            int childOffset) {
        byte[] record = session.getRecordBuffer(68);
        setType(record, 34);
        setPrevLSN(record, session.getLastLsn());
        // The grandparent is the record's page id, so redoPage receives it as pageId.
        setPageId(record, gpPageId);
        setRootPage(record, rootPage);
        Page.writeShort(record, 31, gpChildOffset);
        Page.writeLong48(record, 33, parentPageId);
        Page.writeShort(record, 40, parentMiddleOffset);
        Page.writeLong48(record, 42, childPageId);
        Page.writeShort(record, 49, childParentOffset);
        Page.writeInt(record, 51, p);
        Page.writeInt(record, 55, q);
        Page.writeInt(record, 59, m);
        Page.writeShort(record, 63, parentOffset);
        Page.writeByte(record, 65, parentColor);
        // The last short starts at 66 and ends at 68, which matches the buffer and record length.
        Page.writeShort(record, 66, childOffset);
        return session.logRecord(record, 68);
    }

    @Override
    public int getType() {
        return 34;
    }

    @Override
    public void redoPage(DbSession session, byte[] record, long lsn, long pageId) {
        final long rootPageId = getRootPage(record);
        // Offsets and the color are read unsigned, so shorts range from 0 to 65535 and the color
        // from 0 to 255; p, q and m are read as signed ints.
        int gpChildOffset = Page.readUnsignedShort(record, 31);
        long parentPageId = Page.readLong48(record, 33);
        int parentMiddleOffset = Page.readUnsignedShort(record, 40);
        long childPageId = Page.readLong48(record, 42);
        int childParentOffset = Page.readUnsignedShort(record, 49);

        int p = Page.readInt(record, 51);
        int q = Page.readInt(record, 55);
        int m = Page.readInt(record, 59);
        int parentOffset = Page.readUnsignedShort(record, 63);
        int parentColor = Page.readUnsignedByte(record, 65);
        int childOffset = Page.readUnsignedShort(record, 66);

        new BTreeIndex(session, rootPageId).redoRotation(
                pageId, gpChildOffset,
                parentPageId, parentMiddleOffset,
                childPageId, childParentOffset,
                p, q, m,
                parentOffset, parentColor, childOffset, lsn);
    }
}
