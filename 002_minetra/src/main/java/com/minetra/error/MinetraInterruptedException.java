package com.minetra.error;

/**
 * MinetraInterruptedException is an Exception thrown when a thread is interrupted.
 */

public class MinetraInterruptedException extends MinetraException {

    /**
     * Constructs a MinetraInterruptedException object.
     */
    public MinetraInterruptedException() {
        // Both constructors use code 8011, so the message text comes from the row keyed by that
        // code.
        super(8011);
    }

    /**
     * Constructs a MinetraInterruptedException object.
     *
     * @param wrappedException the exception to be wrapped 
     */
    public MinetraInterruptedException(Throwable wrappedException) {
        // Same code as the no-argument constructor, with the throwable passed on to
        // MinetraException.
        super(8011, wrappedException);
    }

}
