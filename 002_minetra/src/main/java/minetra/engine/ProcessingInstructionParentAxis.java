/*
 * Yields the context node's parent only when that parent is a processing instruction whose target
 * equals the literal after NodeUtils.stripQuotes, so the result holds zero or one node. A point
 * uses its location end and a range uses the end of its start location in place of the parent.
 * getSize repeats the same lookup and keeps its count of 0 or 1.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class ProcessingInstructionParentAxis extends NamedTest {

    public ProcessingInstructionParentAxis(String newLiteral)
            throws XPathException {
        super(newLiteral);
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        currentIndex = 0;

        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cachedNode = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cachedNode = contextNode.getLocationStart().getLocationEnd();
        } else {
            cachedNode = contextNode.getAxisParent(contextRoot);
        }

        if (cachedNode == null) {
            return cachedNode;
        }

        // Only a matching node is kept. Anything else clears cachedNode, so a non-matching parent
        // gives null.
        if (cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && NodeUtils.stripQuotes(literal).equals(((ProcessingInstruction)cachedNode).getTarget()) ) {
            currentIndex++;
        } else {
            cachedNode = null;
        }

        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        // At most one node can match, so there is never a next one.
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException {
        // -1 marks a count that has not been computed yet.
        if (size != -1) {
            return size;
        } else {
            size = 0;
        }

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

        if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && NodeUtils.stripQuotes(literal).equals(((ProcessingInstruction)cNode).getTarget()) ) {
            size++;
        }

        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        return new ProcessingInstructionParentAxis(literal);
    }

}
