package minetra.engine;

/**
 * Log record for all index operations.
 * 
 */
public abstract class IndexLogRecord extends LogRecord {

	public static long getPrevPageLSN(byte[] record) {
		return Page.readLong(record, 24);
	}

	public static void setPrevPageLSN(byte[] record, long prevPageLSN) {
		Page.writeLong(record, 24, prevPageLSN);
	}

	public static long getRootPage(byte[] record) {
		return Page.readLong48(record, 32);
	}

	public static void setRootPage(byte[] record, long rootpage) {
		Page.writeLong48(record, 32, rootpage);
	}

	/**
	 * Get length of an index record (header followed by the search key)
	 */
	public static int recordLength(byte[] searchKey) {
		return 41 + searchKey.length;
	}

	/**
	 * extract searchKey (but leave record data intact)
	 */
	public static byte[] getSearchKey(byte[] record) {

		// The key length is stored as an unsigned short, so keys longer than 65535 bytes cannot
		// round-trip.
		int len = Page.readUnsignedShort(record, 39);
		byte[] searchKey = new byte[len];
		System.arraycopy(record, 41, searchKey, 0, len);
		return searchKey;
	}

	/**
	 * 
	 * Set searchKey in indexlogrecord.
	 * 
	 * @param record
	 * @param searchKey
	 */
	public static void setSearchKey(byte[] record, byte[] searchKey) {

		/* put search key */
		Page.writeShort(record, 39, searchKey.length);
		System.arraycopy(searchKey, 0, record, 41, searchKey.length);

	}

	/**
	 * logical undo, using the search key stored in the record.
	 */
	public void undo(long lsn, byte[] record, byte[] data, boolean undo) {
		byte[] searchKey = getSearchKey(record);

		ConcurrentBTreeIndex.insertKey(data, searchKey, undo, null);

	}
}
