// Stand-in for the early BaseX embedded API (org.basex.core.proc and friends), which no registry
// serves (only later, incompatible versions are). A print stream on an output.
package org.basex.io;

import java.io.OutputStream;

public class PrintOutput extends java.io.PrintStream {

	public PrintOutput(OutputStream out) {
		super(out, true);
	}
}
