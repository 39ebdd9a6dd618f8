package minetra.engine;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * 
 * Iterates over the processing instructions below the context node whose
 * target matches the name of this test.
 * 
 */
public class ProcessingInstructionDescendantIterator extends NamedTest
{

    /**
     * s is the processing instruction target, compared after quotes are stripped.
     */
    public ProcessingInstructionDescendantIterator(String s) throws XPathException
    {
        super(s);
    }

    /**
     * Find the first node that complies with the constraints and make this
     * the current node. Return the current node, or null if no suitable
     * node exists.
     * 
     * @throws XPathException
     */
    @Override
    public PathNode getFirstNode() throws XPathException
    {
        return getFirstBooleanNode();
    }

    /**
     * currentIndex counts the matches delivered so far, so the first match leaves it at 1.
     * Reaching the end leaves cachedNode null.
     */
    @Override
    public PathNode getFirstBooleanNode() throws XPathException
    {
        currentIndex = 0;
        // The walk starts past contextNode, so the context node itself is never tested. A context
        // node without children yields null at once.
        cachedNode = nextNodeOf(contextNode);
        for (; cachedNode != null; cachedNode = nextNodeOf(cachedNode))
        {
            // The target is compared with the test name after quotes are stripped. Any other node
            // type is skipped without the cast.
            if (cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                && NodeUtils.stripQuotes(literal).equals(
                    ((ProcessingInstruction) cachedNode).getTarget()))
            {
                ++currentIndex;
                break;
            }
        }
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException
    {
        // Requires a prior successful gotoFirstNode. nextNodeOf dereferences its argument, so
        // calling on after null was returned fails.
        cachedNode = nextNodeOf(cachedNode);
        // Continues in document order from the last match. Example: three matching instructions
        // are returned with currentIndex 1, 2 and 3, which equals getSize at the end.
        while (cachedNode != null)
        {
            if (cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                && NodeUtils.stripQuotes(literal).equals(
                    ((ProcessingInstruction) cachedNode).getTarget()))
            {
                ++currentIndex;
                break;
            }
            cachedNode = nextNodeOf(cachedNode);
        }
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException
    {
        // The count is kept after the first call. -1 means it has not been counted yet.
        if (size != -1)
        {
            return size;
        }
        size = 0;
        // Uses its own cursor, so cachedNode and currentIndex are left as they were.
        for (PathNode cNode = nextNodeOf(contextNode); cNode != null; cNode =
            nextNodeOf(cNode))
        {
            if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                && NodeUtils.stripQuotes(literal).equals(
                    ((ProcessingInstruction) cNode).getTarget()))
            {
                ++size;
            }
        }
        return size;
    }

    /**
     * Returns next node of a node in the tree. The node and the next node both
     * have to be within the tree of contextNode. If none exists, this returns
     * null.
     * 
     * @throws XPathException
     */
    private PathNode nextNodeOf(PathNode aNode) throws XPathException
    {
        // Steps in document order: first child, else the next sibling of the nearest ancestor that
        // has one. The climb stops on reaching contextNode, which keeps the walk inside its
        // subtree.
        if (aNode.hasChildNodes())
        {
            return (PathNode) aNode.getFirstChild();
        }
        // A leaf contextNode fails this test at once, so the result is null.
        while (!aNode.equals(contextNode))
        {
            if (aNode.getNextSibling() != null)
            {
                return (PathNode) aNode.getNextSibling();
            }
            // Every node reached lies below contextNode, so the climb meets contextNode before
            // contextRoot.
            aNode = aNode.getAxisParent(contextRoot);
        }
        // Reached only after the climb returns to contextNode with no further siblings.
        return null; // done
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
    {
        // Only the name is carried over. Position, cached node and size start fresh in the copy.
        return new ProcessingInstructionDescendantIterator(literal);
    }
}
