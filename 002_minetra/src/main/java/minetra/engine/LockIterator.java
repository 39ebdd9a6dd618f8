package minetra.engine;

import com.minetra.util.interfaces.IterableIterator;

public interface LockIterator extends IterableIterator<Object>
{
	public NodeIterator getNodeIterator();
}
