/*
 * Writes a log record for adding a key to a B-tree index page and replays it on redo.
 * appendInsertRecord lays the fields out in the session's record buffer, chains the record to the
 * session's last LSN and logs it. redoPage reads the same offsets back and re-adds the entry
 * through BTreeIndex, passing the record's LSN.
 */
package minetra.engine;

/**
 * Record for insert of an entry in an index page.
 * 
 */
public final class InsertLog extends LogRecordBase {

	public static long appendInsertRecord(
		DbSession session,
		long entryPageId,
		long rootpage,
		int code,
		byte[] key,
		long parentPageId,
		int parentOffset) {
		// The header is 46 bytes and the key follows it, so a 10-byte key makes a 56-byte record.
		// The offsets written here must match those read in redoPage.
		int size = 46 + key.length;
		byte[] record = session.getRecordBuffer(size);
        setType(record, 30);
        setPrevLSN(record, session.getLastLsn());
        setPageId(record, entryPageId);
        setRootPage(record, rootpage);
        Page.writeInt(record, 31, code);
        Page.writeLong48(record, 35, parentPageId);
        Page.writeShort(record, 42, parentOffset);
        Page.writeShort(record, 44, key.length);
        System.arraycopy(key, 0, record, 46, key.length);
        return session.logRecord(record, size);
	}
	
	public int getType() {
		return 30;
	}

	public void redoPage(DbSession session, byte[] record, long lsn, long pageid) {
		long rootpage = getRootPage(record);
		int code = Page.readInt(record, 31);
		long parentPageId = Page.readLong48(record, 35);
		int parentOffset = Page.readUnsignedShort(record, 42);
		// The length is read as unsigned, so it lies in 0 to 65535.
		int keylen = Page.readUnsignedShort(record, 44);
		byte[] key = new byte[keylen];
		System.arraycopy(record, 46, key, 0, keylen);
		new BTreeIndex(session, rootpage).addEntry(pageid, code, key, parentPageId, parentOffset, lsn);
	}

}
