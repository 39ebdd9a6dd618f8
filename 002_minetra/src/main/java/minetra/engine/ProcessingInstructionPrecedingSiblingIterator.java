package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * An iterator which iterates over ProcessingInstruction nodes with a
 * particular target.
 */
public class ProcessingInstructionPrecedingSiblingIterator extends NamedTest {

    public ProcessingInstructionPrecedingSiblingIterator(String param) throws XPathException {
        super(param);
    }

    /**
     * Returns the first node of this iterator.
     * 
     * @throws XPathException
     *                 if something goes wrong.
     */
    @Override
    public PathNode getFirstNode() throws XPathException {

        return getFirstBooleanNode();

    }

    /**
     * Returns the first node of this iterator.
     * 
     * @throws XPathException
     *                 if something goes wrong.
     */
    @Override
    public PathNode getFirstBooleanNode() throws XPathException {

        // The index is reset before any early exit, so an empty result leaves it at 0.
        currentIndex = 0;

        // Attributes and node types 202, 301 and 302 have no siblings, so the axis is empty.
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
            || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE
            || contextNode.getNodeType() == MinetraLocationIf.POINT
            || contextNode.getNodeType() == MinetraLocationIf.RANGE) {

            cachedNode = null;
            return cachedNode;
        }
        // The context root has no preceding siblings within the context.
        if (contextNode.equals(contextRoot)) {
            cachedNode = null;
            return cachedNode;
        }

        // Walks forward from the parent's first child up to the context node, so the first match
        // is the one farthest from the context node.
        cachedNode = (PathNode) contextNode.getAxisParent(contextRoot)
            .getFirstChild();

        // The loop stops at the context node. The context node itself is never tested, and no
        // sibling after it is reached.
        while (!contextNode.equals(cachedNode)) {
            if (cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                if (NodeUtils.stripQuotes(literal).equals(
                    ((ProcessingInstruction) cachedNode).getTarget())) {
                    // currentIndex starts at the total match count and counts down as later
                    // matches are returned.
                    currentIndex = getSize();
                    return cachedNode;
                }
            }
            cachedNode = (PathNode) cachedNode.getNextSibling();
        }
        // No matching sibling precedes the context node, so currentIndex remains 0.
        cachedNode = null;

        return cachedNode;
    }

    /**
     * Finds the next node.
     * 
     * @throws XPathException
     *                 if something goes wrong.
     */
    @Override
    public PathNode getNextNode() throws XPathException {
        // Continues from the last match; must only be called after a non-null result, since
        // cachedNode is dereferenced.
        cachedNode = (PathNode) cachedNode.getNextSibling();

        while (!contextNode.equals(cachedNode)) {
            if (cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                if (NodeUtils.stripQuotes(literal).equals(
                    ((ProcessingInstruction) cachedNode).getTarget())) {
                    // Each further match lowers currentIndex by one, so the last match before the
                    // context node ends at 1.
                    currentIndex--;
                    return cachedNode;
                }
            }
            cachedNode = (PathNode) cachedNode.getNextSibling();
        }

        // Reaching the context node ends the iteration.
        cachedNode = null;
        return cachedNode;
    }

    /**
     * Returns the size of this iterator.
     * 
     * @throws XPathException
     *                 if the size can not be determined.
     */
    @Override
    public int getSize() throws XPathException {
        // Size is cached once computed; -1 means not yet computed.
        if (size != -1) {
            return size;
        }

        size = 0;

        // These exits mirror those in getFirstBooleanNode, so a context that iterates empty always
        // reports size 0.
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
            || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE
            || contextNode.getNodeType() == MinetraLocationIf.POINT
            || contextNode.getNodeType() == MinetraLocationIf.RANGE) {

            return size;
        }
        if (contextNode.equals(contextRoot)) {
            return size;
        }

        // Counts matching processing instructions among the preceding siblings only, the same set
        // the iteration walks.
        PathNode cNode = (PathNode) contextNode.getPreviousSibling();
        // Walking backward until null ends at the parent's first child, which is where the
        // iteration starts.
        while (cNode != null) {
            if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                if (NodeUtils.stripQuotes(literal).equals(
                    ((ProcessingInstruction) cNode).getTarget())) {
                    size += 1;
                }
            }
            cNode = (PathNode) cNode.getPreviousSibling();
        }

        return size;
    }

    /**
     * Make a copy of the node set.
     * 
     * @return a copy of the open nodeset so that it is completely independent.
     */
    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        // The copy shares only the target literal; position and cached size start fresh.
        return new ProcessingInstructionPrecedingSiblingIterator(literal);
    }

}
