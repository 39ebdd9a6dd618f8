/*
 * An empty public class with no fields, methods or behaviour.
 */
package minetra.engine;

public class DClosure {
}
