package minetra.engine;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.interfaces.MinetraLocationIf;

/**
 * A MinetraLocationIterator for a XPathNodeIterator.
 */
public class NodeSetLocationIterator extends ReadOnlyIterator<MinetraLocationIf> implements MinetraLocationIteratorIf {

	public XPathNodeIterator nodeSet;
	public boolean atStart;

	/** constructs an iterator for a nodeset. */
	public NodeSetLocationIterator(XPathNodeIterator nodeSet) {
		this.nodeSet = nodeSet;
		this.atStart = true;
	}

	/** always false; iteration only goes forward */
	public boolean hasPrevious() {
		return false;
	}

	/** returns true if there are more items in this document order list */
	public boolean hasNext() {
		// An XPathException is reported as having no more items.
		try {
			return nodeSet.getIndex() < nodeSet.getSize();
		} catch (XPathException e) {
			return false;
		}
	}

	/** always returns null */
	public MinetraLocationIf previous() {
		return null;
	}

	/** returns the next item */
	public MinetraLocationIf next() {
		// The first call reads getFirstBooleanNode and later calls read getNextNode. An
		// XPathException gives null instead of being thrown.
		try {
			if (atStart) {
				atStart = false;
				return nodeSet.getFirstBooleanNode();
			} else {
				return nodeSet.getNextNode();
			}
		} catch (XPathException e) {
			return null;
		}
	}

	/** the number of items in the document order list, or zero if unknown. */
	public int size() {
		try {
			return nodeSet.getSize();
		} catch (XPathException e) {
			return 0;
		}
	}

}
