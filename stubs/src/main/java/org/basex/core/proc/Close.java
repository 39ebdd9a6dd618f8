// Stand-in for the early BaseX embedded API (org.basex.core.proc and friends), which no registry
// serves (only later, incompatible versions are). Closes the database opened.
package org.basex.core.proc;

import org.basex.core.Context;
import org.basex.io.PrintOutput;

public class Close {

	public boolean execute(Context context, PrintOutput out) {
		context.close();
		return true;
	}
}
