package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;

/**
 * A simple nodeset for the self test ., returning the context node if allowed.
 */
public class SelfNodeSet extends XPathNodeIterator
{

	public SelfNodeSet() throws XPathException {
	}
 
	/**
	 * @return the first node or null otherwise.
	 */
	@Override
	public PathNode getFirstNode() throws XPathException {
		// The first-node and boolean-first-node lookups share one logic.
		return getFirstBooleanNode();
	}

	/**
	 * @return the first node or null otherwise 
	 */
	@Override
	public PathNode getFirstBooleanNode() throws XPathException {
		currentIndex=0;
		cachedNode=contextNode;
		// Points and ranges are not returned by the self step, so the set is empty for them.
		// Otherwise the context node is the only member, and currentIndex becomes 1.
		if(cachedNode.getNodeType()==MinetraLocationIf.POINT || cachedNode.getNodeType() == MinetraLocationIf.RANGE) {
			cachedNode=null;
		} else {
			// The context node itself is the first node
			currentIndex++;
		}
		return cachedNode;
	}

	/**
	 * @return null, as there is at most one node
	 */
	@Override
	public PathNode getNextNode() throws XPathException {
		// There is at most one node, so any later call ends the iteration.
		cachedNode=null;
		return cachedNode;
	}
	
	/**
	 * @return the number of nodes in the nodeset.
	 */
	@Override
	public int getSize() throws XPathException {
		// A size of -1 means not yet computed; the result is cached after the first call.
		if(this.size!=-1) {
			return this.size;
		} else {
			size=0;
			PathNode cNode=contextNode;
			if(cNode.getNodeType()!=MinetraLocationIf.POINT && cNode.getNodeType() != MinetraLocationIf.RANGE) {
				this.size=1;
			}
			return this.size;
		}
	}

	@Override
	public XPathNodeIterator copyNodeSet() throws XPathException
	{
		// A fresh instance is returned; nothing cached in this one carries over.
		SelfNodeSet n = new SelfNodeSet();
		return n;
	}
}
