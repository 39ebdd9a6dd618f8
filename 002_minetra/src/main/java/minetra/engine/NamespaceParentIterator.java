/*
 * Tests the single node above the context node: the location end for a point context, the end of
 * the start location for a range, otherwise the axis parent within contextRoot. That node is
 * returned once if it is an element whose URI code equals the test's namespace, and getNextNode
 * ends the iteration. getSize repeats the lookup independently and caches 0 or 1.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import org.w3c.dom.Node;

/**
 * Yields at most one node: the element reached from the context node, if its namespace matches the given name.
 *
 */


public class NamespaceParentIterator extends NamedTest {
	public NamespaceParentIterator(QualifiedName qname) throws XPathException {
		super(qname);
	}
	

	@Override
	public PathNode getFirstNode() throws XPathException {
		return getFirstBooleanNode();
	}

	@Override
	public PathNode getFirstBooleanNode() throws XPathException {
		currentIndex = 0;

		// 301: location end, 302: location start
		if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
			cachedNode = contextNode.getLocationEnd();
		} else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
			cachedNode = contextNode.getLocationStart().getLocationEnd();
		} else {
			cachedNode = contextNode.getAxisParent(contextRoot);
		}
		
		if (cachedNode != null) {
			NameBase li = cachedNode.getLocationInfo();
			resolveNameIds(li);
			
			if (cachedNode.getNodeType() == Node.ELEMENT_NODE
					&& ((ElementNode) cachedNode).getUriCode() == namespaceUriId) {
				// currentIndex is 1 after a match and stays 0 when nothing is returned.
				currentIndex++;
			} else {
				cachedNode = null;
			}
		}
		return cachedNode;
	}

	@Override
	public PathNode getNextNode() throws XPathException {
		cachedNode = null;
		return cachedNode;
	}

	@Override
	public int getSize() throws XPathException {
		// -1 marks an uncomputed size; later calls reuse the cached 0 or 1.
		if(size != -1)
			return size;
		size=0;
			
		PathNode cNode;
		if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
			cNode = contextNode.getLocationEnd();
		} else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
			cNode = contextNode.getLocationStart().getLocationEnd();
		} else {
			cNode = contextNode.getAxisParent(contextRoot);
		}
		if (cNode == null) {
			return size;
		}
		
		cNode.getLocationInfo().get(qname.getLocalPart());
		int nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());

		if (cNode.getNodeType() == Node.ELEMENT_NODE
				&& ((ElementNode) cNode).getUriCode() == nnsCode) {
			size=1;
		}
		return size;
	}

	@Override
	public XPathNodeIterator copyNodeSet() throws XPathException {
		// The copy takes only the name; context and cached results are not carried over.
		return new NamespaceParentIterator(qname);
	}
}
