/*
 * Yields at most one node: the context node, and only if it is an element.
 */
package minetra.engine;

import org.w3c.dom.Node;

/** Sequence holding the context node if it is an element. */
public class SelfElementSequence extends XPathNodeIterator {
	public SelfElementSequence() throws XPathException {	}

	@Override
	public PathNode getFirstNode() throws XPathException {
		return getFirstBooleanNode();
	}

	@Override
	public PathNode getFirstBooleanNode() throws XPathException  {
		currentIndex=0;
		cachedNode=contextNode;
		// A non-element context node gives an empty sequence.
		if (cachedNode.getNodeType()==Node.ELEMENT_NODE) {
			currentIndex++;
			return cachedNode;
		}
		else {
			cachedNode=null;
			return cachedNode;
		}
	}

	@Override
	public PathNode getNextNode() throws XPathException  {
		// Any call after the first ends the sequence.
		cachedNode=null;
		return cachedNode;
	}

	@Override
	public int getSize() throws XPathException  {
		// A size of -1 marks the count as not yet computed; after that the cached 0 or 1 is
		// returned.
		if (size!=-1) {
			return size;
		}
		size=0;
		PathNode cNode=contextNode;
		if (cNode.getNodeType()==Node.ELEMENT_NODE) {
			size=1;
		}
		return size;
	}

	@Override
	public XPathNodeIterator copyNodeSet() throws XPathException {
		return new SelfElementSequence();
	}
}
