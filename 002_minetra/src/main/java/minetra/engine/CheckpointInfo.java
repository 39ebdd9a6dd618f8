package minetra.engine;

/**
 * Holds the checkpoint LSN and the system redo LSN together. Every accessor is synchronized, so a
 * reader never sees one value updated without the other.
 */
public final class CheckpointInfo {

    private long checkpointLsn;
    private long systemRedoLsn;

    /**
     * Get the LSN of the checkpoint that this info holds information for.
     *
     * @return the LSN of the checkpoint for this info
     */
    public synchronized long getCheckpointLsn() {
        return checkpointLsn;
    }

    /**
     * Get the LSN of the first system transaction log record that needs to be
     * redone.
     *
     * @return the LSN of the first system transaction log record that needs to
     * be redone
     */
    public synchronized long getSystemRedoLsn() {
        return systemRedoLsn;
    }

    /**
     * Create a copy of the checkpoint info.
     *
     * @return a copy of the checkpoint info. Not null
     */
    public synchronized CheckpointInfo copy() {
        CheckpointInfo copy = new CheckpointInfo();
        copy.set(checkpointLsn, systemRedoLsn);
        return copy;
    }

    /**
     * Set the checkpoint info.
     *
     * @param checkpointLSN the LSN of the checkpoint
     * @param systemRedoLSN the LSN of the first system transaction log record
     * that needs to be redone
     */
    public synchronized void set(long checkpointLSN, long systemRedoLSN) {
        this.checkpointLsn = checkpointLSN;
        this.systemRedoLsn = systemRedoLSN;
    }
}
