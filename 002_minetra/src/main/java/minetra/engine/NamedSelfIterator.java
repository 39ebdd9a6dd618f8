/*
 * Tests the context node on the self axis. It yields that node once if it is an element whose
 * local-name and namespace-URI codes equal the codes resolved for qname; otherwise it yields
 * nothing. getFirstNode resolves the codes and caches the match, and getNextNode always returns
 * null. getSize works out 0 or 1 and keeps it in size.
 */
package minetra.engine;

import org.w3c.dom.Node;

/**
 * Node test that matches the context node itself when it is an element with the given name.
 * <p/>
 * 
 */

public class NamedSelfIterator extends NamedTest {
	public NamedSelfIterator(QualifiedName qname) throws XPathException {
		super(qname);
	}
	@Override
	public PathNode getFirstNode() throws XPathException {
		return getFirstBooleanNode();
	}
	@Override
	public PathNode getFirstBooleanNode() throws XPathException {
		// The name ids must be resolved against the context node's location info before the
		// comparison below reads localNameId and namespaceUriId.
		resolveNameIds(contextNode.getLocationInfo());
		currentIndex=0;
		cachedNode=contextNode;
		if (((cachedNode.getNodeType()==Node.ELEMENT_NODE) && (((ElementNode)cachedNode).getLocalNameCode()==localNameId) && (((ElementNode)cachedNode).getUriCode()==namespaceUriId))) {
			currentIndex++;
			return cachedNode;
		} else {
			cachedNode=null;
			return cachedNode;
		}
	}
	@Override
	public PathNode getNextNode() throws XPathException {
		// The self axis holds at most one node, so iteration always ends after the first.
		cachedNode=null;
		return cachedNode;
	}
	@Override
	public int getSize() throws XPathException {
		if (size!=-1) return size;
		// Looks the codes up directly rather than through resolveNameIds, so this result does not
		// depend on getFirstNode having run.
		int localNameCode=contextNode.getLocationInfo().get(qname.getLocalPart());
		int namespaceUriCode=contextNode.getLocationInfo().get(qname.getNamespaceUri());
		PathNode node=contextNode;
		if (((node.getNodeType()==Node.ELEMENT_NODE) && (((ElementNode)node).getLocalNameCode()==localNameCode) && (((ElementNode)node).getUriCode()==namespaceUriCode))) {
			size=1;
		} else {
			size=0;
		}
		return size;
	}

	@Override
	public XPathNodeIterator copyNodeSet() throws XPathException {
		// The copy is built from the name alone and carries none of this iterator's cached state.
		XPathNodeIterator copy = new NamedSelfIterator(qname);
		return copy;
	}

}
