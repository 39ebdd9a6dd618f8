/*
 * A step that yields nothing: hasNext is always false, while next and currentKeyValues throw.
 */
package minetra.engine;

import java.util.NoSuchElementException;

public final
class EmptyIterator
    extends AbstractStep
{
    public boolean hasNext() {
	return false;
    }

    public Object next() {
	throw new NoSuchElementException();
    }

    @Override
    public PositionalIterator currentKeyValues() {
	 throw new IllegalStateException();
    }
}
