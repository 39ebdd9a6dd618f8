/*
 * Base for tree-segment log records whose undo is a fixed no-op.
 */
package minetra.engine;

public abstract class UndoFreeLogRecord
    extends TreeSegmentLogRecord
{
    @Override
    public final void undo( final DbSession session, final byte[] record, final long prevLSN )
    {
        // nothing to undo
    }
}
