package minetra.engine;

import com.minetra.util.interfaces.IterableIterator;

/**
 * abstract class implementing the default boilerplate for a read-only iterator, whose
 * remove simply throws an UnsupportedOperationException when invoked.
 *
 * @param <T> the type returned by the iterator.
 */
public abstract class ReadOnlyIterator<T> implements IterableIterator<T> {

	/**
	 * Iterate over this ReadOnlyIterator.
	 */
	public final IterableIterator<T> iterator() {
		// Simply iterate over this
		return this;
	}

	/**
	 * Throw an UnsupportedOperationException on invocation.
	 */
	public void remove() {
		// Removal is never supported, so subclasses that implement only hasNext and next stay
		// read-only.
		throw new UnsupportedOperationException();      
	}
}
