/*
 * Read-only object iterator that can also report its current stamped key values.
 */
package minetra.engine;

public abstract class AbstractLongSource extends ReadOnlyIterator<Object> {
    // virtual methods
    public abstract Stamped currentKeyValues();
}
