/*
 * Iterates the element children of the context node in sibling order, skipping every child of any
 * other node type. currentIndex holds the 1-based position of the last element returned, and size
 * caches the element count once getSize has walked the children.
 */
package minetra.engine;

import org.w3c.dom.Node;

public class ChildElementAxisIterator extends XPathNodeIterator {

	public ChildElementAxisIterator() throws XPathException {
		super();
	}

	@Override
	public PathNode getFirstNode() throws XPathException {
		return getFirstBooleanNode();
	}

	@Override
	public PathNode getFirstBooleanNode() throws XPathException {
		currentIndex = 0;
		cachedNode = (PathNode) contextNode.getFirstChild();
		while (cachedNode != null) {
			if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
				currentIndex++;
				break;
			}
			cachedNode = (PathNode) cachedNode.getNextSibling();
		}
		return cachedNode;
	}

	@Override
	public PathNode getNextNode() throws XPathException {
		// Must follow a first-node call that returned a node, since it resumes from cachedNode's
		// next sibling.
		cachedNode = (PathNode) cachedNode.getNextSibling();
		while (cachedNode != null) {
			if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
				currentIndex++;
				break;
			}
			cachedNode = (PathNode) cachedNode.getNextSibling();
		}
		return cachedNode;
	}

	@Override
	public int getSize() throws XPathException {
		// Any value other than -1 is taken as an already computed count.
		if (size != -1)
			return size;
		size = 0;

		PathNode cNode = (PathNode) contextNode.getFirstChild();
		while (cNode != null) {
			if (cNode.getNodeType() == Node.ELEMENT_NODE) {
				size++;
			}
			cNode = (PathNode) cNode.getNextSibling();
		}
		return size;
	}

	@Override
	public XPathNodeIterator copyNodeSet() throws XPathException {
		return new ChildElementAxisIterator();
	}

}
