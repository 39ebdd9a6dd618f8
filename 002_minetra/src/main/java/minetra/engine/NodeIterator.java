/*
 * Declares pull-style iteration over persistent nodes, with hasNext checked before each next.
 */
package minetra.engine;

public interface NodeIterator {
  boolean hasNext();

  PersistentNode next();
}
