/*
 * Writes and replays a 33-byte page log record of type 7 holding an allocation id and offset.
 * logAllocation fills the session's record buffer and logs it, and redoPage reads the same offsets
 * back and passes them to FreeListSegment.
 */
package minetra.engine;

public final class AllocLog extends PageRecordHandler {
    public static long logAllocation(DbSession session, long pageid, long allocId, int allocOffset) {
        byte[] record = session.getRecordBuffer(33);
        PageRecordHandler.setType(record, 7);
        PageRecordHandler.setPrevLSN(record, session.getLastLsn());
        PageRecordHandler.setPageId(record, pageid);
        // The 48-bit id takes bytes 24 to 29 and the short starts at 31, so redoPage must read
        // exactly these offsets.
        Page.writeLong48(record, 24, allocId);
        Page.writeShort(record, 31, allocOffset);
        return session.logRecord(record, 33);
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public void redoPage(DbSession session, byte[] record, long lsn, long pageid) {
        long allocId = Page.readLong48(record, 24);
        int allocOffset = Page.readUnsignedShort(record, 31);
        FreeListSegment.redoAllocOffset(session, lsn, pageid, allocId, allocOffset);
    }
}
