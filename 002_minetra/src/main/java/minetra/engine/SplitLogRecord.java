/*
 * Write-ahead log record type 51 describing a split of an extent tree node. createRecord packs the
 * split details at fixed offsets into the session's record buffer and logs it, returning the value
 * of session.logRecord. redoSegment reads the same offsets back and replays the split through the
 * segment. Undo does nothing.
 */
package minetra.engine;

public final class SplitLogRecord extends TreeSegmentLogRecord {

    @Override
    public int getType() {
        return 51;
    }

    public static long createRecord(DbSession session, long pageid, long childId, long newRightID, int entryIndex, long splitExtentFirstPage, int splitExtentNumPages, int splitKey, byte[] splitValue, int splitValueLength, boolean isSizeTree, long lastLSN) {
        // The fixed part is 7 * 8 = 56 bytes, followed by the split value, so a 10-byte value
        // gives a 66-byte record.
        final int LEN = 7 * 8 + splitValueLength;
        byte[] buf = session.getRecordBuffer(LEN);
        setType(buf, 51);
        setPrevLSN(buf, lastLSN);
        setPageId(buf, pageid);
        // Offsets: child id at 24 and new right id at 31, each 6 bytes; entry index at 38 (2
        // bytes); extent first page at 40 (6 bytes); page count at 47 (4 bytes); key at 51 (2
        // bytes); size-tree flag at 53; value length at 54; value from 56.
        Page.writeLong48(buf, 24, childId);
        Page.writeLong48(buf, 31, newRightID);
        Page.writeShort(buf, 38, entryIndex);
        Page.writeLong48(buf, 40, splitExtentFirstPage);
        Page.writeInt(buf, 47, splitExtentNumPages);
        Page.writeShort(buf, 51, splitKey);
        Page.writeByte(buf, 53, isSizeTree ? 1 : 0);
        Page.writeShort(buf, 54, splitValueLength);
        System.arraycopy(splitValue, 0, buf, 56, splitValueLength);
        return session.logRecord(buf, LEN);
    }

    @Override
    public void undo(DbSession session, byte[] record, long lastLSN) {
    }

    @Override
    public void redoSegment(DbSession session, ExtentTreeSegment segment, byte[] buf, long lsn, long pid) {
        // These offsets must stay in step with createRecord. Entry index, key and length are read
        // back as unsigned 16-bit values, so the buffer itself is passed on with the value's
        // offset 56 and its length.
        long childId = Page.readLong48(buf, 24);
        long rightId = Page.readLong48(buf, 31);
        int entryIndex = Page.readUnsignedShort(buf, 38);
        long splitExtentFirstPage = Page.readLong48(buf, 40);
        int splitExtentNumPages = Page.readInt(buf, 47);
        int splitKey = Page.readUnsignedShort(buf, 51);
        boolean isSizeTree = Page.readUnsignedByte(buf, 53) != 0;
        int length = Page.readUnsignedShort(buf, 54);
        segment.redoSplitTreeNode(lsn, pid, childId, rightId, entryIndex, splitExtentFirstPage, splitExtentNumPages, splitKey, isSizeTree, buf, 56, length);
    }
}
