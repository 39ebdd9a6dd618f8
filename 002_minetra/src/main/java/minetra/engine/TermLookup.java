/*
 * Resolves a term name either to a key step or to a positional iterator.
 */
package minetra.engine;

public interface TermLookup {
    public AbstractStep findKey(String name);
    public PositionalIterator findIndexer(String name);
}
