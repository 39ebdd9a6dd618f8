// Stand-in for the Sedna XML database's Java driver (ru.ispras.sedna.driver), which no registry
// serves: the items of a query's result, each serialized as XML.
package ru.ispras.sedna.driver;

import java.util.Iterator;
import java.util.List;

public class SednaSerializedResult {

	private final Iterator<String> items;

	SednaSerializedResult(List<String> items) {
		this.items = items.iterator();
	}

	/**
	 * @return -- the next item, or null after the last one.
	 */
	public String next() {
		return items.hasNext() ? items.next() : null;
	}
}
