package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Iterator;
import java.util.Map;

/**
 * Interface for executing XQuery queries.<p></p>
 * <pre>
 * MinetraSessionIf session=...;
 * ...
 * MinetraXQueryQueryIf q=session.createQuery("let $as:=.../as return minetra:vector($as)");
 * ...
 * q.setVariable("as", asArray);
 * ...
 * IterableIterator<? extends MinetraXQueryValueIf> r=q.execute();
 * ...
 * </pre>
 */
public interface MinetraXQueryQueryIf extends MinetraPreparedQueryIf, MinetraObjectIf {

    /**
     * This field is implicitly public static final. It is the namespace XQuery binds to the
     * predeclared local prefix, and every name-only setFunction, setVariable, isVariableSet and
     * isFunctionSet uses it. With two arguments, setVariable("x", "y") binds x to the string "y";
     * the second string is not a namespace. The compile-time type of the value picks the overload,
     * so an array held in an Object variable goes to setVariable(String, Object).
     */
    static String XQUERY_LOCAL = "http://www.w3.org/2005/xquery-local-functions";

    /**
     * Execute this query in the current context.
     *
     * @return an iterator over the results
     * @see #setCreationDocument
     */
    IterableIterator<? extends MinetraXQueryValueIf> execute();

    /**
     * Sets the function to be identified by the local part with the given callback,
     * in the {@link MinetraXQueryQueryIf#XQUERY_LOCAL} namespace. A call with an explicit namespace would be:
     * <xmp>
     * MinetraXQueryExtensionFunctionIf implementation = new MinetraXQueryExtensionFunctionIf() {...};
     * q.setFunction(MinetraXQueryQueryIf.XQUERY_LOCAL, "count", implementation);
     * </xmp>
     */
    void setFunction(String localName, MinetraXQueryExtensionFunctionIf f);

    /**
     * Sets the function to be identified by the namespace given, and local part with the given callback.
     */
    void setFunction(String namespaceURI, String localName, MinetraXQueryExtensionFunctionIf f);

    /**
     * Binds a value to variable in the query, to be used when executing the query.
     * The variable is in the {@link MinetraXQueryQueryIf#XQUERY_LOCAL} namespace.
     * A call with an explicit namespace would be:
     * <xmp>
     * q.setVariable(MinetraXQueryQueryIf.XQUERY_LOCAL, "as", asArray);
     * </xmp>
     */
    void setVariable(String name, Iterator<?> value);

    /**
     * Binds a value to variable in the query, to be used when executing this query.
     *
     * @see #setVariable(String, Iterator)
     */
    void setVariable(String name, Object value);

    /**
     * Binds a value to variable in the query, to be used when executing this query.
     *
     * @see #setVariable(String, Iterator)
     */
    void setVariable(String name, Object[] value);

    /**
     * Binds a value to variable in the query, to be used when executing this query.
     *
     * @see #setVariable(String, Iterator)
     */
    void setVariable(String name, int value);

    /**
     * Binds a value to variable in the query, to be used when executing this query.
     *
     * @see #setVariable(String, Iterator)
     */
    void setVariable(String name, boolean value);

    /**
     * Binds a value to variable in the query, to be used when executing this query.
     *
     * @see #setVariable(String, Iterator)
     */
    void setVariable(String name, double value);

    /**
     * Binds a value to variable in the query, to be used when executing this query.
     *
     * @see #setVariable(String, Iterator)
     */
    void setVariable(String name, float value);

    /**
     * Binds a value to variable in the query, to be used when executing this query.
     *
     * @see #setVariable(String, Iterator)
     */
    void setVariable(String name, long value);

    /**
     * Binds a value to variable in the given namespace, to be used when executing this query.
     * For example:
     * <xmp>
     * q.setVariable(MinetraXQueryQueryIf.XQUERY_LOCAL, "as", asArray);
     * </xmp>
     */
    void setVariable(String namespaceURI, String name, Iterator<?> value);

    /**
     * Binds a value to variable in the query, to be used when executing this query.
     *
     * @see #setVariable(String, Iterator)
     */
    void setVariable(String namespaceURI, String name, Object value);

    /**
     * Binds a value to variable in the query, to be used when executing this query.
     *
     * @see #setVariable(String, Iterator)
     */
    void setVariable(String namespaceURI, String name, Object[] value);

    /**
     * Binds a value to variable in the query, to be used when executing this query.
     *
     * @see #setVariable(String, Iterator)
     */
    void setVariable(String namespaceURI, String name, int value);

    /**
     * Binds a value to variable in the query, to be used when executing this query.
     *
     * @see #setVariable(String, Iterator)
     */
    void setVariable(String namespaceURI, String name, boolean value);

    /**
     * Binds a value to variable in the query, to be used when executing this query.
     *
     * @see #setVariable(String, Iterator)
     */
    void setVariable(String namespaceURI, String name, double value);

    /**
     * Binds a value to variable in the query, to be used when executing this query.
     *
     * @see #setVariable(String, Iterator)
     */
    void setVariable(String namespaceURI, String name, float value);

    /**
     * Binds a value to variable in the query, to be used when executing this query.
     *
     * @see #setVariable(String, Iterator)
     */
    void setVariable(String namespaceURI, String name, long value);

    /**
     * Determines whether a variable has been set in the
     * {@link MinetraXQueryQueryIf#XQUERY_LOCAL} namespace.
     */
    boolean isVariableSet(String name);

    /**
     * Determines whether a variable has been set with
     * the given namespace.
     */
    boolean isVariableSet(String namespaceURI, String name);

    /**
     * Determines whether a function has been set in the
     * {@link MinetraXQueryQueryIf#XQUERY_LOCAL} namespace.
     */
    boolean isFunctionSet(String name);

    /**
     * Determines whether a function has been set with
     * the given namespace.
     */
    boolean isFunctionSet(String namespaceURI, String name);

    void setCreationDocument(MinetraDocumentIf d);

    /**
     * Sets a filter to be used for all documents encountered during execution.
     * The filter is NOT reset after execution, so the filter or size
     * needs to be set before each call to {@link #execute()}.
     * 
     * @param filter
     * @param sizeHint estimated number of documents
     */
    public void setDocumentFilter(MinetraXQueryFilterIf filter, int sizeHint);

    /**
     * (Internal method)
     * <p>
     * Returns the first compilation/optimizing and the last execution times,
     * as sorted by starting time. Each entry is named in the map and has a
     * duration stored as a Long, in milliseconds.
     * </p>
     */
    public Map<String,Long> getTimings();

}
