package minetra.engine;

/**
 * Log record for writing new contents to a page.
 *
 */
public final class PageWriteRecord extends LogRecordBase {

    /**
     * Logs a write of new contents for a page.
     *
     * @return the logged lsn.
     */
    public static long createRecord(final DbSession session,
                                    final long newpageid,
                                    final long rootpage,
                                    final byte[] newpagecontents,
                                    final long prevLSN) {
        // A 33-byte header precedes the logged contents; the length field sits at offset 31.
        final int size = 33 + newpagecontents.length;
        final byte[] record = session.getRecordBuffer(size);
        setType(record, 31);
        setPrevLSN(record, prevLSN);
        setPageId(record, newpageid);
        setRootPage(record, rootpage);
        // the first 19 bytes of the contents are not logged
        Page.writeShort(record, 31, newpagecontents.length - 19);
        System.arraycopy(newpagecontents, 19, record, 33, newpagecontents.length - 19);
        final long lsn = session.logRecord(record, size);
        return lsn;
    }

    @Override
    public int getType() {
        return 31;
    }

    /**
     * Redoes the page write.
     */
    @Override
    public void redoPage(final DbSession session, final byte[] record, final long lsn, final long pageid) {
        final long rootpage = getRootPage(record);
        // The length is read as an unsigned short, so a page body must stay within 65535 bytes.
        final int len = Page.readUnsignedShort(record, 31);
        final byte[] newpagecontents = new byte[len];
        System.arraycopy(record, 33, newpagecontents, 0, len);
        // Redo replaces the page with only the logged body, leaving out the first 19 bytes that
        // were not written to the log.
        new BTreeIndex(session, rootpage).replacePage(pageid, newpagecontents, lsn);
    }
}
