/*
 * Filters a key iterator and returns its keys while they start with the prefix; the first key that
 * does not match ends the iteration. With index -1 the key itself is compared, otherwise the entry
 * at that index of a list key.
 */
package minetra.engine;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * An IndexKeyIterator that returns entries of its source as long as their key starts with a prefix.
 */
public final class PrefixIterator extends ReadOnlyIterator<Object> implements IndexKeyIterator {
	private final String prefix;
	private final IndexKeyIterator source;
	private final int index;
	private Object currentKey;
	private Object nextKey;
	
	public PrefixIterator(String prefix, IndexKeyIterator source, int index) {
		this.prefix = prefix;
		this.source = source;
		this.index = index;
	}
	
	private Object findNextMatch() {
		if (source.hasNext()) {
			Object key = source.next();
			final Object keyObject = index == -1 ? key : ((List)key).get(index);
			final String keyString = (String) keyObject;
			if (keyString.startsWith(prefix)) {
                return key;
            }
		}
		return null;
	}
	
	public boolean hasNext() {
		// The look-ahead key is held in nextKey, so repeated hasNext calls consume only one source
		// entry.
		if (nextKey == null) {
            nextKey = findNextMatch();
        }
		return nextKey != null;
	}
	
	public Object next() {
		if (!hasNext()) {
            throw new NoSuchElementException();
        }
		currentKey = nextKey;
		nextKey = null;
		return currentKey;
	}

	/**
	 * Throws until next has returned a key, then delegates to the source.
	 */
	public NodeIterator getNodeIterator() {
		if (currentKey == null) {
            throw new IllegalStateException();
        }
		return source.getNodeIterator();
	}
}
