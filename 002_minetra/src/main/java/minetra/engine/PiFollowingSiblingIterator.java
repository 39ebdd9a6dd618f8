/*
 * Selects the following siblings of the context node that are processing instructions whose target
 * equals the literal after NodeUtils.stripQuotes. Attribute and namespace context nodes, and a
 * context node equal to contextRoot, yield nothing. currentIndex is the 1-based position of the
 * last match and size caches the match count.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class PiFollowingSiblingIterator extends NamedTest{

	public PiFollowingSiblingIterator(String lit) throws XPathException {
		super(lit);
	}
	
	@Override
	public PathNode getFirstNode() throws XPathException {
		return getFirstBooleanNode();
	}
	
	@Override
	public PathNode getFirstBooleanNode() throws XPathException{
		currentIndex=0;
		if ((contextNode.getNodeType() == Node.ATTRIBUTE_NODE) || (contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE)) {
			cachedNode = null;
			return cachedNode;
		}
		if (contextNode.equals(contextRoot)) {
			// does not select itself
			cachedNode = null;
			return cachedNode;
		}
		cachedNode = (PathNode) contextNode.getNextSibling();
		while (cachedNode != null) {
			if ((cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) && (NodeUtils.stripQuotes(literal).equals(((ProcessingInstruction) cachedNode).getTarget()))) {
				currentIndex++;
				break;
			}
			cachedNode = (PathNode) cachedNode.getNextSibling();
		}
		return cachedNode;
	}

	@Override
	public PathNode getNextNode() throws XPathException {
		// Must follow a first-node call that returned a node; it resumes after the last match held
		// in cachedNode.
		cachedNode = (PathNode) cachedNode.getNextSibling();
		while (cachedNode != null) {
			if ((cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) && (NodeUtils.stripQuotes(literal).equals(((ProcessingInstruction) cachedNode).getTarget()))) {
				currentIndex++;
				break;
			}
			cachedNode = (PathNode) cachedNode.getNextSibling();
		}
		return cachedNode;
	}

	@Override
	public int getSize() throws XPathException {
		// -1 marks an uncounted size; the same two empty cases as in getFirstBooleanNode give 0.
		if (size != -1)
			return size;
		size = 0;
		if ((contextNode.getNodeType() == Node.ATTRIBUTE_NODE) || (contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE)) {
			return size;
		}

		if (contextNode.equals(contextRoot)) {
			// does not select itself
			return size;
		}
		PathNode cNode = (PathNode) contextNode.getNextSibling();
		while (cNode != null) {
			if ((cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) && (NodeUtils.stripQuotes(literal).equals(((ProcessingInstruction) cNode).getTarget()))) {
				size++;
			}
			cNode = (PathNode) cNode.getNextSibling();
		}

		return size;
	}

	@Override
	public XPathNodeIterator copyNodeSet() throws XPathException {
		// The copy is built from the literal alone.
		return new PiFollowingSiblingIterator(literal);
	}
}
