// Stand-in for the early BaseX embedded API (org.basex.core.proc and friends), which no registry
// serves (only later, incompatible versions are). Sets an option of the context, e.g. chop, which
// drops the whitespace-only text of the documents the databases are built from.
package org.basex.core.proc;

import org.basex.core.Context;
import org.basex.io.PrintOutput;

public class Set {

	private final String option;
	private final Object value;

	public Set(String option, Object value) {
		this.option = option;
		this.value = value;
	}

	public boolean execute(Context context, PrintOutput out) {
		context.options.put(option, value);
		return true;
	}
}
