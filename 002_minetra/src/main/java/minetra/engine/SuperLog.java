/*
 * Writes and replays a 38-byte log record of type 8 for a page allocation. logPageAllocation
 * stores the extent directory as the page id, links the record to the session's last LSN and puts
 * the free page and the extent page at offsets 24 and 31. redoPage reads the same offsets back and
 * hands the values to FreeListSegment.redoSuperAlloc.
 */
package minetra.engine;

/**
 * Log record holding a super id and an allocation id for a page.
 */
public final class SuperLog extends PageRecordHandler {
    public static long logPageAllocation(DbSession withPage, long extentDir, long freePage, long extentPage) {
        int len = 38;
        byte[] b = withPage.getRecordBuffer(len);
        setType(b, 8);
        setPrevLSN(b, withPage.getLastLsn());
        setPageId(b, extentDir);
        Page.writeLong48(b, 24, freePage);
        Page.writeLong48(b, 31, extentPage);
        return withPage.logRecord(b, len);
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public void redoPage(DbSession xs, byte[] b, long logpos, long pageNo) {
        // These offsets must stay equal to the ones logPageAllocation writes.
        long freePage = Page.readLong48(b, 24);
        long extentPage = Page.readLong48(b, 31);
        FreeListSegment.redoSuperAlloc(xs, logpos, pageNo, freePage, extentPage);
    }
}
