/*
 * Declares an empty public class with no members of its own.
 */
package minetra.engine;

public class WPClosure {}
