package minetra.engine;

import java.util.List;

import org.apache.lucene.analysis.Analyzer;

/**
 * Interface implemented by indexes to be used in the NodeIterator framework.
 * 
 */
public interface IndexType {

	/**
	 * Builds a query given the arguments.
	 * 
	 * @return the query
	 */
	Stamped findByPath(ExecutionPlan plan, List<?> args, int size);

	/**
	 * Rewrites the given iterator for the given plan.
	 */
	NodeIterator rewriteQuery(NodeIterator it, ExecutionPlan plan);

	/**
	 * Return the analyzer to be used for the text in this index.
	 * 
	 * @return the Analyzer
	 */
	Analyzer getAnalyzer();
	
	/**
	 * Returns true if leading wildcards may appear in index queries.
	 */
	boolean getAllowLeadingWildcard();

	PersistentNode fetchNode(long id, int i);

}
