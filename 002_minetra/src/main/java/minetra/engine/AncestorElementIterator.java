/*
 * Collects the element ancestors of the context node into a list, outermost first, and hands them
 * out one at a time. getFirstBooleanNode must run before getNextNode, because it builds the list
 * and the iterator that getNextNode reads. getSize repeats the same upward walk only to count, and
 * caches the count in size, where -1 means not yet counted.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Iterates the element nodes among the axis parents of the context node, outermost first.
 */
public class AncestorElementIterator extends XPathNodeIterator {
	private transient Vector childElements;
	private transient Iterator childIterator;
	
	public AncestorElementIterator()throws XPathException {
	}
	
	@Override
	public PathNode getFirstNode()throws XPathException {
		return getFirstBooleanNode();
	}
	
	@Override
	public PathNode getFirstBooleanNode()throws XPathException {
		childElements = new Vector();
		PathNode cNode = null;
        // The start depends on the context kind. A point starts at its own container, so that
        // container is included when it is an element. A range starts at the container of its
        // start point. Any other node starts at its axis parent.
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cNode = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
	    cNode = contextNode.getLocationStart().getLocationEnd();
	} else {
            cNode = contextNode.getAxisParent(contextRoot);
        }
		while (cNode != null) {
			if (cNode.getNodeType() == Node.ELEMENT_NODE) {
				// Inserting at index 0 reverses the upward walk, so the root-most element comes
				// first.
				childElements.insertElementAt(cNode, 0);
			}
			cNode = cNode.getAxisParent(contextRoot);
		}
		currentIndex = 0;
		childIterator = childElements.iterator();
		if (childIterator.hasNext()) {
			cachedNode = (PathNode)childIterator.next();
		} else {
			cachedNode = null;
		}
		if (cachedNode != null) {
			// The position counts down from the list size, so with three ancestors the first node
			// returned is at 3 and the last at 1.
			currentIndex = childElements.size();
		}
		return cachedNode;
	}

	@Override
	public PathNode getNextNode()throws XPathException {
		if (childIterator.hasNext()) {
			cachedNode = (PathNode)childIterator.next();
			currentIndex -=1;
		} else {
			cachedNode = null;
		}
		return cachedNode;
	}

	@Override
	public int getSize()throws XPathException {
		if (size != -1) {
			return size;
		}
		size = 0;
		PathNode cNode = null;
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cNode = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
	    cNode = contextNode.getLocationStart().getLocationEnd();
	} else {
            cNode = contextNode.getAxisParent(contextRoot);
        }
		while (cNode != null) {
			if (cNode.getNodeType() == Node.ELEMENT_NODE) {
				size+=1;
			}
			cNode = cNode.getAxisParent(contextRoot);
		}
		return size;
	}
	
	@Override
	public XPathNodeIterator copyNodeSet()throws XPathException {
		return new AncestorElementIterator();
	}

}
