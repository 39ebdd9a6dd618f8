package com.minetra.error;

import java.util.Map;

/** MinetraException thrown whenever a deadlock occurs. */
public class MinetraDeadlockException extends MinetraLockNotGrantedException
{
  /**
   * Used internally.
   */
  public MinetraDeadlockException( final long lockId, final Map<Long, StackTraceElement[]> owners ) {
    // The lock id and owner stacks go unchanged to the superclass, so handlers for
    // lock-not-granted also catch deadlocks.
    super(lockId, owners);
  }
}//public class MinetraDeadlockException extends MinetraLockNotGrantedException
