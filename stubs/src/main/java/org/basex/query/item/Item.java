// Stand-in for the early BaseX embedded API (org.basex.core.proc and friends), which no registry
// serves (only later, incompatible versions are). An item of a query's result.
package org.basex.query.item;

import java.io.IOException;

import net.sf.saxon.s9api.XdmItem;

import org.basex.data.XMLSerializer;

public class Item {

	private final XdmItem item;

	public Item(XdmItem item) {
		this.item = item;
	}

	public void serialize(XMLSerializer ser) throws IOException {
		ser.item(item);
	}
}
