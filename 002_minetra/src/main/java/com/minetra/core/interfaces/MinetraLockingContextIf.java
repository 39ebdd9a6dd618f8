package com.minetra.core.interfaces;

/**
 * A context on which locks can be taken.
 */

public interface MinetraLockingContextIf extends MinetraObjectIf {

    /**
     * Read lock mode, used in lock()
     */
    public final static int READ = 0;
    /**
     * Write lock mode, used in lock()
     */
    public final static int WRITE = 1;
    /**
     * Update lock mode, used in lock()
     */
    public final static int UPDATE = 2;

    /**
     * Locks this context.
     *
     * @param mode Mode: READ, WRITE or UPDATE.
     */
    public void lock(int mode);

    /**
     * Retrieves the ID of this locking context.
     * @return ID.
     */
    public long getLockingContextId();
    
    /**
     * Get the segment of this locking context.
     * @return MinetraSegmentIf.
     */
    public MinetraSegmentIf getSegment();
}
