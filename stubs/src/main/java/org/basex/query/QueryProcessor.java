// Stand-in for the early BaseX embedded API (org.basex.core.proc and friends), which no registry
// serves (only later, incompatible versions are). Runs an XQuery query with Saxon, on the database
// opened in the context if there is one; doc("file") reads files relative to the working folder.
package org.basex.query;

import java.io.File;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SaxonApiUncheckedException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmSequenceIterator;

import org.basex.core.Context;
import org.basex.query.iter.Iter;

public class QueryProcessor {

	private final String query;
	private final Context context;
	private XdmSequenceIterator result;

	public QueryProcessor(String query, Context context) {
		this.query = query;
		this.context = context;
	}

	public Iter iter() throws QueryException {
		try {
			XQueryCompiler compiler = context.saxon.newXQueryCompiler();
			compiler.setBaseURI(new File(System.getProperty("user.dir")).toURI());
			XQueryEvaluator eval = compiler.compile(query).load();
			if (context.current != null) {
				eval.setContextItem(context.current);
			}
			result = eval.iterator();
			return new Iter(result);
		} catch (SaxonApiException | SaxonApiUncheckedException e) {
			throw new QueryException(e.getMessage());
		}
	}

	public void close() {
		if (result != null) {
			result.close();
		}
	}
}
