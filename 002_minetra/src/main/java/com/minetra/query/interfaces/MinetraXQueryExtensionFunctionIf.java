package com.minetra.query.interfaces;

import java.util.Iterator;

/**
 * An XQuery function implemented in Java, for use by an MinetraXQueryQueryIf.
 *
 * @see MinetraXQueryQueryIf#setFunction
 */
public interface MinetraXQueryExtensionFunctionIf {
    /**
     * Executes the function, using values of given arguments. Each argument is an iterator, over zero or more nodes or atomic items. It is the responsibility of the caller to ensure that the contents of the array can be safely accessed from multiple threads. Hint: clone or synchronize iterators.
     *
     * @param arguments The set of arguments to the function.
     * @return The object returned should be a java.lang.String, java.lang.Double/java.lang.Float, java.lang.Integer, java.lang.Boolean, or some MinetraObject. For X-Hive objects, it is supported to return a java.util.List or an java.util.Iterator.
     */
    Object[] call(Iterator<? extends MinetraXQueryValueIf>[] arguments);
}
