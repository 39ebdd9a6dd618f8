/*
 * Declares an empty public class with no fields or methods.
 */
package minetra.engine;

public class OAClosure
{
}
