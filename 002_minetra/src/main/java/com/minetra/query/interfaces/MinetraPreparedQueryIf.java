package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A prepared query, which may be evaluated multiple times.
 */
public interface MinetraPreparedQueryIf {
    /**
     * Debug option named {@value}, used with {@link MinetraPreparedQueryIf#setOption}, {@link MinetraXQueryCompilerIf#prepareQuery}, or <minetra:option>. When set to <code>"true"</code> the compiled query plan is printed to the debug stream.
     */
    public final static QName MINETRA_QUERYPLAN_DEBUG = new QName("http://www.x-hive.com/2001/08/xquery-functions", "queryplan-debug", "minetra");
    /**
     * Debug option named {@value}, used with {@link MinetraPreparedQueryIf#setOption}, {@link MinetraXQueryCompilerIf#prepareQuery}, or <minetra:option>. When set to <code>"true"</code> path expression optimization information is printed to the debug stream.
     */
    public final static QName MINETRA_PATHEXPR_DEBUG = new QName("http://www.x-hive.com/2001/08/xquery-functions", "pathexpr-debug", "minetra");
    /**
     * Debug option named {@value}, used with {@link MinetraPreparedQueryIf#setOption}, {@link MinetraXQueryCompilerIf#prepareQuery}, or <minetra:option>. When set to <code>"true"</code> index usage information is printed to the debug stream.
     */
    public final static QName MINETRA_INDEX_DEBUG = new QName("http://www.x-hive.com/2001/08/xquery-functions", "index-debug", "minetra");
    /**
     * Option named {@value}, used with {@link MinetraPreparedQueryIf#setOption}, {@link MinetraXQueryCompilerIf#prepareQuery}, or <minetra:option>. When set to <code>"true"</code> indexes are not used.
     */
    public final static QName MINETRA_IGNORE_INDEXES = new QName("http://www.x-hive.com/2001/08/xquery-functions", "ignore-indexes", "minetra");
    /**
     * Option named {@value}, used with {@link MinetraPreparedQueryIf#setOption}, {@link MinetraXQueryCompilerIf#prepareQuery}, or <minetra:option>. When set to a class name, that Analyzer is used with full-text search.
     */
    public final static QName MINETRA_FTS_ANALYZER_CLASS = new QName("http://www.x-hive.com/2001/08/xquery-functions", "fts-analyzer-class", "minetra");
    /**
     * Static context option named {@value}, used with {@link MinetraPreparedQueryIf#setOption}, {@link MinetraXQueryCompilerIf#prepareQuery}, or <minetra:option>. When set, this value (as an XML Schema dayTimeDuration), determines the implicit timezone.
     */
    public final static QName IMPLICIT_TIMEZONE = new QName("http://www.x-hive.com/2001/08/xquery-functions", "implicit-timezone");
    /**
     * Debug option named {@value}, used with {@link MinetraPreparedQueryIf#setOption}, {@link MinetraXQueryCompilerIf#prepareQuery}, or <minetra:option>. Determines the limit of execution threads in which tail-recursive function calls are allowed.
     */
    public final static QName MINETRA_MAX_TAIL_RECURSION_DEPTH = new QName("http://www.x-hive.com/2001/08/xquery-functions", "max-tail-recursion-depth", "minetra");
    /**
     * Option named {@value}, used with {@link MinetraPreparedQueryIf#setOption}, {@link MinetraXQueryCompilerIf#prepareQuery}, or <minetra:option>.
     * When set to <code>"true"</code>, the words of a full-text selection are implicitly combined by conjunction,
     * that way only documents containing all words are returned.
     */
    public final static QName MINETRA_FTS_IMPLICIT_CONJUNCTION = new QName("http://www.x-hive.com/2001/08/xquery-functions", "fts-implicit-conjunction", "minetra");

    /**
     * Execute this query in the context of the given session
     *
     * @return an iterator over the results
     */
    IterableIterator<? extends MinetraXQueryValueIf> execute(MinetraSessionIf s);

    /**
     * Execute this query in the context of a given session and bind the document to the initial context node.
     * The query must not have a defined initial context node.
     *
     * @return an iterator over the results
     */
    IterableIterator<? extends MinetraXQueryValueIf> execute(MinetraSessionIf s, MinetraDocumentIf d);

    /**
     * Execute this query with the given context node as the initialized context node
     *
     * @return an iterator over the results
     */
    IterableIterator<? extends MinetraXQueryValueIf> executeOn(MinetraNodeIf initialContextNode);

    /**
     * Execute this query with the given context node as the initialized context node
     * and bind the given document to the unnamed document () expression.
     * The query must not have a defined initial context node nor any document () expressions.
     *
     * @return an iterator over the results
     */
    IterableIterator<? extends MinetraXQueryValueIf> executeOn(MinetraNodeIf initialContextNode, MinetraDocumentIf d);

    /**
     * @return a <code>List</code> with <code>QName</code>-objects, which identify
     * all of the extenal variables of this query
     */
    List<QName> getExternalVariableNames();

    /**
     * @return a <code>List</code> with <code>QName</code>-objects, which identify
     * all of the extenal functions of this query
     */
    List<QName> getExternalFunctionNames();

    /**
     * Specify the Security policy to be used on this query
     */
    void setSecurityPolicy(MinetraXQueryPolicyIf p);

    /**
     * Create a new query, based on the current one.
     * @param session
     * @return a new MinetraXQueryQueryIf derived from the current query
     */
    public MinetraXQueryQueryIf createQuery(MinetraSessionIf session);

    /**
     * @return a new MinetraXQueryQueryIf derived from the current query, using the given node as initial contextItem in execution.
     */
    public MinetraXQueryQueryIf createQuery(MinetraNodeIf node);

    /**
     * Set one of the internal XQuery options. The option is something like queryplan-debug or timezone.
     * @param option the QName of the option
     * @param value the value of the option, usually a String.
     * @see {@link com.minetra.query.interfaces.MinetraPreparedQueryIf#MINETRA_QUERYPLAN_DEBUG},
     * {@link com.minetra.query.interfaces.MinetraPreparedQueryIf#MINETRA_PATHEXPR_DEBUG},
     * {@link com.minetra.query.interfaces.MinetraPreparedQueryIf#MINETRA_INDEX_DEBUG},
     * {@link com.minetra.query.interfaces.MinetraPreparedQueryIf#IMPLICIT_TIMEZONE}
     */
    void setOption(QName option, String value);

    /**
     * This stream receives the output of the queryplan, pathexpr and index debug options above
     * when they are set to "true". The two overloads take unrelated types, so setDebugStream(null)
     * does not compile; cast the null to PrintStream or PrintWriter.
     */
    void setDebugStream(PrintStream ps);
    void setDebugStream(PrintWriter pw);
}
