package com.minetra.error;

import java.util.Map;

/**
 * <p>
 * An MinetraLockNotGrantedException is thrown when a lock cannot be granted.
 * </p>
 */
public class MinetraLockNotGrantedException extends MinetraException {

	private final long id;

	private final Map<Long, StackTraceElement[]> owners;

	/**
	 * Constructs an MinetraLockNotGrantedException for the given lock id.
	 * 
	 * @param id
	 *            the lock id
	 * @param owners
	 *            the stack traces of the lock owners
	 */
	public MinetraLockNotGrantedException(long id, Map<Long, StackTraceElement[]> owners) {
		// Code 101 fills {0} with the id in hex. For example, id 255 gives "Lock not granted on
		// lock id ff", while getId still returns the raw long 255.
		super(101, Long.toHexString(id));
		this.id = id;
		// The map is stored as given, without a copy or a null check, and getOwners returns that
		// same instance.
		this.owners = owners;
	}

	/**
	 * Constructs an MinetraLockNotGrantedException wrapping the given exception.
	 * 
	 * @param id
	 *            the lock id
	 * @param owners
	 *            the stack traces of the lock owners
	 * @param wrappedException
	 *            the exception to wrap
	 */
	public MinetraLockNotGrantedException(long id, Map<Long, StackTraceElement[]> owners,
			Throwable wrappedException) {
		super(101, wrappedException, Long.toHexString(id));
		this.id = id;
		this.owners = owners;
	}

	/**
	 * Returns the lock id which wasn't granted.
	 */
	public long getId() {
		return id;
	}

	/*
	 * Returns the stack traces of the lock owners.
	 */
	public Map<Long, StackTraceElement[]> getOwners() {
		return owners;
	}
}
