/*
 * Walks the context node's attributes by index in its DOM NamedNodeMap. getFirstBooleanNode loads
 * the map and restarts at 0, so it must run before getNextNode, which reads the stored map.
 */
package minetra.engine;

import org.w3c.dom.NamedNodeMap;

/** Sequence over the attributes of the context node. */
public class AttributeSequence extends XPathNodeIterator {
	private transient NamedNodeMap attributeMap;
	private int lastIndex;

	public AttributeSequence() throws XPathException {	}

	@Override
	public PathNode getFirstNode() throws XPathException {
		return getFirstBooleanNode();
	}

	@Override
	public PathNode getFirstBooleanNode() throws XPathException {
		currentIndex=0;
		lastIndex=0;
		attributeMap=contextNode.getAttributes();
		// A node without an attribute map yields an empty sequence.
		if (attributeMap==null) {
			cachedNode=null;
			return cachedNode;
		}
		// The loop body returns on its first pass, so only item 0 is handed out, and only when the
		// map is non-empty.
		for (int i=0;i<attributeMap.getLength();i++) {
			lastIndex=i;
			cachedNode=(PathNode)attributeMap.item(i);
			currentIndex++;
			return cachedNode;
		}
		cachedNode=null;
		return cachedNode;
	}

	@Override
	public PathNode getNextNode() throws XPathException  {
		int i=lastIndex+1;
		if (i<attributeMap.getLength()) {
			lastIndex=i;
			cachedNode=(PathNode)attributeMap.item(i);
			currentIndex++;
			return cachedNode;
		}
		cachedNode=null;
		return cachedNode;
	}

	@Override
	public int getSize() throws XPathException  {
		// A size of -1 means not yet computed; later calls reuse the cached count.
		if (size!=-1) {
			return size;
		}
		size=0;
		NamedNodeMap attributes=contextNode.getAttributes();
		if (attributes==null) {
			size=0;
			return size;
		}
		size=attributes.getLength();
		return size;
	}

	@Override
	public XPathNodeIterator copyNodeSet() throws XPathException {
		return new AttributeSequence();
	}
}
