/*
 * Long source whose subclasses must provide their own positional key-value iterator.
 */
package minetra.engine;

public abstract class AbstractStep extends AbstractLongSource {

    @Override
    public abstract PositionalIterator currentKeyValues();

}
