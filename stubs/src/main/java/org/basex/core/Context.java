// Stand-in for the early BaseX embedded API (org.basex.core.proc and friends), which no registry
// serves (only later, incompatible versions are). The database context: the options set, the
// databases built (kept in main memory, for as long as the context lives), the one opened and
// the XQuery processor (Saxon) that runs the queries.
package org.basex.core;

import java.util.HashMap;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XdmNode;

public class Context {

	public final Processor saxon = new Processor(false);
	public final HashMap<String, Object> options = new HashMap<String, Object>();
	public final HashMap<String, XdmNode> databases = new HashMap<String, XdmNode>();
	/** The database opened, the context item of the queries; null when none is. */
	public XdmNode current;

	public void close() {
		current = null;
	}
}
