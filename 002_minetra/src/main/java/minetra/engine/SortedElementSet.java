/*
 * Adds nothing to SortedSet; implementers keep its ordered-set contract.
 */
package minetra.engine;

import java.util.SortedSet;

public interface SortedElementSet<E> extends SortedSet<E>
{
}
