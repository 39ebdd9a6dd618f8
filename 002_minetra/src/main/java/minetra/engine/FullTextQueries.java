package minetra.engine;

import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.lucene.analysis.Analyzer;

/**
 * Create Node iterators by querying a full text index.
 * This class handles query options.
 *
 */
public final class FullTextQueries {

    /** No instantiation. */
    private FullTextQueries() {}

    /**
     * Query a full text index.
     *
     * @param index the full text index
     * @param queryString the query text
     * @param fixedKeys the ids that need to match
     * @param ftiIndex the fti index requested
     * @param conjunction the conjunction passed to the query parser
     * @param options options for the query (may be null), see {@link #hasIncludeAttrs(String)} for instance
     * @param session the session
     * @return an iterator over matches
     */
    public static NodeIterator query(final IndexType index,
                                     final String queryString,
                                     final List<?> fixedKeys,
                                     final int ftiIndex,
                                     final String conjunction,
                                     final String options,
                                     final BaseSession session) {
        // The options are parsed first, so an unknown option fails before any analyzer is loaded
        // or the query is parsed.
        final Options opts = new Options(options);
        final Analyzer analyzer;
        // An analyzer class named in the options takes precedence over the index's own analyzer.
        if (opts.analyzerClass == null) {
            analyzer = index.getAnalyzer();
        } else {
            analyzer = NodeFullTextIndex.loadAnalyzer(session, opts.analyzerClass);
        }

        ExecutionPlan query;
        try {
            // A parse error becomes error 4001 that carries the query text.
            query = QueryStringParser.parse(queryString, analyzer,
                                   conjunction, opts.analyzeWildcards);
        } catch (ParseException pe) {
            throw new MinetraException(MinetraException.FTS_QUERY_PARSE_ERROR, pe, queryString);
        }
        // When the index allows leading wildcards, a copy of the plan is used for the search and
        // the rewrite.
        if (index.getAllowLeadingWildcard()) {
            query = query.copy();
        }
        final NodeIterator result = iterate(index, query, fixedKeys, ftiIndex);
        return index.rewriteQuery(result, query);
    }

    /**
     * Determine whether a text matches a query.
     *
     * @param text some text
     * @param queryString the query text
     * @param analyzerClassName null, or name of Lucene Analyzer class
     * @param conjunction the conjunction passed to the query parser
     * @param options options for the query (may be null)
     * @param session the session
     * @return true for match, false for no match
     */
    public static boolean matchesText(final String text,
                                      final String queryString,
                                      final String analyzerClassName,
                                      final String conjunction,
                                      final String options,
                                      final BaseSession session) {
        final Options opts = new Options(options);

        final Analyzer analyzer;
        // Precedence is the option class, then the explicit class name, then a default stop-word
        // analyzer.
        if (opts.analyzerClass != null) {
            analyzer = NodeFullTextIndex.loadAnalyzer(session, opts.analyzerClass);
        } else if (analyzerClassName != null) {
            analyzer = NodeFullTextIndex.loadAnalyzer(session, analyzerClassName);
        } else {
            analyzer = new StopWordAnalyzer();
        }

        // The text is indexed on the spot with the same analyzer that parses the query, so terms
        // match consistently.
        final InvertedIndex index = InvertedIndex.fromText(text, analyzer);
        ExecutionPlan query;
        try {
            query = QueryStringParser.parse(queryString, analyzer,
                                    conjunction, opts.analyzeWildcards);
        } catch (ParseException pe) {
            throw new MinetraException(MinetraException.FTS_QUERY_PARSE_ERROR, pe, queryString);
        }
        return index.matches(query);
    }

    /**
     * Creates and returns a node iterator based on fulltext search.
     * This Iterator is generated on the fly and is lazy.
     *
     * @param index the fulltext index.
     * @param query the parsed query
     * @param fixedKeys the fixed ids.
     * @param ftiIndex the fti index requested.
     * @return the lazy iterator
     */
    private static NodeIterator iterate(final IndexType index,
                                        final ExecutionPlan query,
                                        final List<?> fixedKeys,
                                        final int ftiIndex) {

        final Stamped iterator = index.findByPath(query, fixedKeys, ftiIndex);
        // A null search result is turned into an empty iterator, so callers never receive null.
        if (iterator == null) {
            return new EmptyDocumentNodeIterator();
        }
        return new NodeIterator() {
            public boolean hasNext() {
                return iterator.hasTimestamp();
            }

            public PersistentNode next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                final long nodeId = iterator.getTimestamp();
                // Each timestamp from the search is used as a node id and resolved on demand; the
                // iteration is lazy.
                return index.fetchNode(nodeId, 0);
            }
        };
    }

    /**
     * Determine the include-attrs flag for the options.
     *
     * @param options some options.
     * @return true if the include-attrs option is set, default false.
     */
    public static boolean hasIncludeAttrs(final String options) {
        return new Options(options).includeAttrs;
    }

    /**
     * Options for FTI queries.
     * Recognizes the following options in a ';' separated list:
     * <ul>
     * <li>include-attrs - include attributes</li>
     * <li>analyze-wildcards - analyze wildcard queries</li>
     * <li>any token containing '.' - name of the analyzer class</li>
     * </ul>
     */
    private static final class Options {
        /** whether attributes are included. */
        public boolean includeAttrs;
        /** whether wildcard queries are analyzed. */
        public boolean analyzeWildcards;
        /** the analyzer to use, if any, else null for default. */
        public String analyzerClass;

        /**
         * Constructor, parses an option string.
         * All options are separated/ended by ';'.
         * @param options the options to parse
         */
        public Options(final String options) {
            // Null options leave every flag false and the analyzer unset.
            if (options == null) return;
            final StringTokenizer st = new StringTokenizer(options, ";");
            while (st.hasMoreTokens()) {
                final String tok = st.nextToken();
                // Empty tokens are skipped, as with a trailing ';'.
                if (tok.length() > 0) {
                    if ("include-attrs".equals(tok)) {
                        this.includeAttrs = true;
                    } else if ("analyze-wildcards".equals(tok)) {
                        analyzeWildcards = true;
                    } else if (tok.indexOf('.') != -1) {
                        analyzerClass = tok;
                    } else {
                        // Unknown tokens are rejected rather than ignored.
                        throw new MinetraXQueryErrorException("Unknown fts option " + tok);
                    }
                }
            }
        }
    }
}
