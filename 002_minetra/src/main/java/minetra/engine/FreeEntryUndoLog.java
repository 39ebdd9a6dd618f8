/*
 * Writes and replays a type 9 log record that frees an entry in a free list segment. logPageAlloc
 * lays out the record and logs it, and redoPage reads the same offsets back for
 * FreeListSegment.redoFreeEntry.
 */
package minetra.engine;

public final class FreeEntryUndoLog extends RecordType {

    public static long logPageAlloc(DbSession session, long pageid, long allocId, int allocOffset, long pagelsn, long prevLSN) {        
        // The record holds allocId as 6 bytes at offset 24, allocOffset as 2 bytes at 31 and
        // pagelsn as 8 bytes at 33, ending at 41.
        byte[] record = session.getRecordBuffer(41);
        setType(record, 9);
        setPrevLSN(record,prevLSN);
        setPageId(record,pageid);
        Page.writeLong48(record,24, allocId);
        Page.writeShort(record,31,allocOffset);
        Page.writeLong(record,33,pagelsn);

        return session.logRecord(record, 41);
    }
    

    @Override
    public int getType() {
        return 9;
    }
    
    
    @Override
    public void redoPage(DbSession session, byte[] record, long lsn, long pageid) {
        long allocId = Page.readLong48(record, 24);
        int allocOffset = Page.readUnsignedShort(record, 31);                
        long pagelsn =  Page.readLong(record, 33);
        FreeListSegment.redoFreeEntry(session,lsn,pageid,allocId,allocOffset,pagelsn);                
    }

}
