// Stand-in for the early BaseX embedded API (org.basex.core.proc and friends), which no registry
// serves (only later, incompatible versions are). Drops a database.
package org.basex.core.proc;

import org.basex.core.Context;
import org.basex.io.PrintOutput;

public class DropDB {

	private final String name;

	public DropDB(String name) {
		this.name = name;
	}

	/**
	 * @return -- false if there was no such database.
	 */
	public boolean execute(Context context, PrintOutput out) {
		return context.databases.remove(name) != null;
	}
}
