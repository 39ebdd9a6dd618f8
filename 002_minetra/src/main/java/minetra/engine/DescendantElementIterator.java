package minetra.engine;

import org.w3c.dom.Node;

/**
 * Iterates over the element descendants of contextNode in document order. Nodes that are not
 * elements are skipped but still walked through.
 */
public class DescendantElementIterator extends XPathNodeIterator {

	/**
	 * Holds no state of its own; the walk uses contextNode, contextRoot, cachedNode, currentIndex
	 * and size from the base class.
	 */
	public DescendantElementIterator() throws XPathException {
	}

	// Gets the first node in the set and sets the current position to 1
	@Override
	public PathNode getFirstNode() throws XPathException {
		return getFirstBooleanNode();
	}

	// First node in the set
	@Override
	public PathNode getFirstBooleanNode() throws XPathException {
		currentIndex = 0;
		// The walk starts at the first descendant, not at contextNode, so the context node is
		// never returned even when it is an element.
		cachedNode = nextNode(contextNode);
		while (cachedNode != null) {
			if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
				// currentIndex reaches 1 only when an element is found; an empty result leaves it
				// at 0.
				currentIndex++;
				break;
			}
			cachedNode = nextNode(cachedNode);
		}
		return cachedNode;
	}

	// Gets the next node in the set and increases the position with 1
	@Override
	public PathNode getNextNode() throws XPathException {
		cachedNode = nextNode(cachedNode);
		while (cachedNode != null) {
			if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
				currentIndex++;
				break;
			}
			cachedNode = nextNode(cachedNode);
		}
		return cachedNode;
	}

	// Returns the number of nodes in the iterator ( = last())
	@Override
	public int getSize() throws XPathException {

		// A size of -1 means it has not been computed yet. Once computed, the count is cached and
		// not refreshed.
		if (size != -1) {
			return size; // size already calculated !
		}

		size = 0;
		PathNode cNode = nextNode(contextNode);
		while (cNode != null) {
			if (cNode.getNodeType() == Node.ELEMENT_NODE) {
				size++;
			}
			cNode = nextNode(cNode);
		}

		return size;
	}

	/**
	 * Pre-order successor within the subtree rooted at contextNode. Returns null once the walk
	 * climbs back to contextNode.
	 */
	private PathNode nextNode(PathNode aNode) throws XPathException {
		if (aNode.hasChildNodes()) {
			return (PathNode) aNode.getFirstChild();
		}
		// When contextNode has no children, the climb stops at once and null is returned, so the
		// set is empty.
		while (!aNode.equals(contextNode)) {
			if (aNode.getNextSibling() != null) {
				return (PathNode) aNode.getNextSibling();
			} else {
				aNode = aNode.getAxisParent(contextRoot);
			}
		}
		return null;
	}

	@Override
	public XPathNodeIterator copyNodeSet() throws XPathException {
		// The new iterator is built with the no-argument constructor; nothing from this iterator
		// is passed to it.
		return new DescendantElementIterator();
	}

}
