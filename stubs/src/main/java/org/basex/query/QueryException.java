// Stand-in for the early BaseX embedded API (org.basex.core.proc and friends), which no registry
// serves (only later, incompatible versions are). An error in a query, as the processor reports it.
package org.basex.query;

public class QueryException extends Exception {

	public QueryException(String message) {
		super(message);
	}
}
