/*
 * Yields untyped objects as an iterable iterator that also exposes a NodeIterator.
 */
package minetra.engine;

import com.minetra.util.interfaces.IterableIterator;

public interface IndexKeyIterator extends IterableIterator<Object>
{
	public NodeIterator getNodeIterator();
}
