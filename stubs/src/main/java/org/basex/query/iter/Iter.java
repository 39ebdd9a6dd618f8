// Stand-in for the early BaseX embedded API (org.basex.core.proc and friends), which no registry
// serves (only later, incompatible versions are). The items of a query's result, one at a time.
package org.basex.query.iter;

import net.sf.saxon.s9api.SaxonApiUncheckedException;
import net.sf.saxon.s9api.XdmSequenceIterator;

import org.basex.query.QueryException;
import org.basex.query.item.Item;

public class Iter {

	private final XdmSequenceIterator items;

	public Iter(XdmSequenceIterator items) {
		this.items = items;
	}

	/**
	 * @return -- the next item, or null after the last one.
	 */
	public Item next() throws QueryException {
		try {
			return items.hasNext() ? new Item(items.next()) : null;
		} catch (SaxonApiUncheckedException e) {
			throw new QueryException(e.getMessage());
		}
	}
}
