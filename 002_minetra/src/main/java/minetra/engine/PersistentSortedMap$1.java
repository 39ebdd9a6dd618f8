/*
 * A public class with no members or behavior.
 */
package minetra.engine;

public class PersistentSortedMap$1 {}
