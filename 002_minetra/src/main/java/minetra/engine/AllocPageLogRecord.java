package minetra.engine;

public final class AllocPageLogRecord extends RecordType {

	/**
	 * Record layout is 33 bytes: common header, a 48-bit page id at offset 24, and a 2-byte offset
	 * at 31; 31 + 2 = 33.
	 */
	public static long create(DbSession db, long allocId, int allocOffset, long prevLSN) {

		byte[] record = db.getRecordBuffer(33);
        
		LogRecord.setType(record, 12);
		LogRecord.setPrevLSN(record, prevLSN);
       	LogRecord.setPageId(record, allocId); /* to what page do we apply this record */
		
        Page.writeLong48(record, 24, allocId); /* from what page do we allocate */
        Page.writeShort(record, 31, allocOffset); /* which offset */
        
        return db.logRecord(record, 33);
	}

	@Override
	public int getType() {
		return 12;
	}

	/**
	 * Redo an allocate operation.
	 */
	@Override
	public void redoPage(DbSession db, byte[] record, long lsn, long pageid) {
		long allocId = Page.readLong48(record, 24);
		int allocOffset = Page.readUnsignedShort(record, 31);
		
		FreeListSegment.redoClearEntry(db, lsn, allocId, allocOffset);
    }
}
