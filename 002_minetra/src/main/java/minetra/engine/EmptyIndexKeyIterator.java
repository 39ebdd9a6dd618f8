/*
 * An index key iterator with no keys: hasNext is always false, next throws NoSuchElementException,
 * and getNodes throws IllegalStateException because there is never a current key.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

import java.util.NoSuchElementException;

public final class EmptyIndexKeyIterator extends ReadOnlyIterator<Object> implements 
																	MinetraIndexKeyIteratorIf {

	public boolean hasNext() {
		return false;
	}

	public Object next() {
		throw new NoSuchElementException();
	}

	public MinetraNodeIteratorIf getNodes() {
		throw new IllegalStateException();
	}
}
