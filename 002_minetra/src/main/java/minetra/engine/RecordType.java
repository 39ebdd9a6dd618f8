package minetra.engine;

/**
 * Records of this type have nothing to undo. undo is final, so subclasses cannot add undo logic.
 */
public abstract class RecordType extends LogRecord {
	@Override
	public final void undo(DbSession session, byte[] record, long prevLSN) {
		// default undo method, does nothing
	}
}
