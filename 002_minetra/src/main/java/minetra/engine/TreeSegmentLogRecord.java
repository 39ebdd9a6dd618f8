/*
 * Base for log records whose redo acts on an extent-tree segment. The final redoPage finds the
 * segment of the file holding the page and passes it to redoSegment, throwing an internal error
 * with the LSN in hex for any other segment kind.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

/** A class extending this abstract class represents a log record of
 * a tree segment. */

public abstract class TreeSegmentLogRecord extends LogRecord
{
    @Override
    final public void redoPage(DbSession session, byte[] record, long lsn, long pageid)
    {
        Segment segment = session.getKernel().getFileForPage(pageid).getSegment();
        if (!(segment instanceof ExtentTreeSegment)) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Log record for tree segment does not point to tree segment at lsn " + Long.toHexString(lsn));
        }
        redoSegment(session, (ExtentTreeSegment) segment, record, lsn, pageid);
    }

    abstract public void redoSegment(DbSession session, ExtentTreeSegment segment, byte[] record, long lsn, long pageid);
}
