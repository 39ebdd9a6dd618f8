// Stand-in for the early BaseX embedded API (org.basex.core.proc and friends), which no registry
// serves (only later, incompatible versions are). Writes result items to an output: nodes as XML,
// atomic values as their text, a space between two of them.
package org.basex.data;

import java.io.IOException;

import net.sf.saxon.s9api.XdmItem;

import org.basex.io.PrintOutput;

public class XMLSerializer {

	private final PrintOutput out;
	private boolean atomic;

	public XMLSerializer(PrintOutput out) throws IOException {
		this.out = out;
	}

	public void item(XdmItem item) throws IOException {
		if (atomic && item.isAtomicValue()) {
			out.print(' ');
		}
		atomic = item.isAtomicValue();
		out.print(item.toString());
	}

	/**
	 * Ends the serialization; the output stays open.
	 */
	public void close() throws IOException {
		out.flush();
	}
}
