package minetra.engine;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Iterates the processing instructions below the context node whose target equals the unquoted
 * literal, in document order.
 */
public class ProcessingInstructionDescendantOrSelfIterator extends NamedTest {
    /**
     * constructor
     *
     * @param aString is the nametest
     *
     * @throws XPathException         is thrown when an exception
     *                                occurs
     */
    public ProcessingInstructionDescendantOrSelfIterator(String aString) throws XPathException {
		// aString is the processing instruction target, compared after quotes are stripped.
		super(aString);
	}

    /**
     * getFirstNode
     *
     * @return    a PathNode
     * @throws XPathException         is thrown when an exception occurs
     */
    @Override
    public PathNode getFirstNode() throws XPathException {
		return getFirstBooleanNode();
	}

    /**
     * getFirstBooleanNode
     *
     * @return    a PathNode
     * @throws XPathException         is thrown when an exception occurs
     */
    @Override
    public PathNode getFirstBooleanNode() throws XPathException  {
        currentIndex = 0;
        // The walk starts at the context node itself, so it can match too.
        cachedNode = contextNode;
        // A matching instruction as context yields just itself with index 1, since it has no
        // children. Otherwise each match below it raises currentIndex by one.
        while (cachedNode != null) {
            if ((cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) &&
                (NodeUtils.stripQuotes(literal).equals(
                    ((ProcessingInstruction) cachedNode).getTarget())
                )) {
                currentIndex++;
                break;
            }
            cachedNode = nextNode(cachedNode);
        }
        return cachedNode;
    }

    /**
     * getNextNode
     *
     * @return    a PathNode
     * @throws XPathException         is thrown when an exception occurs
     */
    @Override
    public PathNode getNextNode() throws XPathException  {
        // Call this only after a non-null result, because nextNode dereferences its argument.
        cachedNode = nextNode(cachedNode);
        while (cachedNode != null) {
            if ((cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) &&
                (NodeUtils.stripQuotes(literal).equals(
                    ((ProcessingInstruction) cachedNode).getTarget())
                )) {
                currentIndex++;
                break;
            }
            cachedNode = nextNode(cachedNode);
        }
        return cachedNode;
    }

    /**
     * getSize
     *
     * @return    a int
     * @throws XPathException         is thrown when an exception occurs
     */
    @Override
    public int getSize() throws XPathException  {
        // The size is cached after the first count; -1 means not yet counted.
        if (size != -1) {
			return size;
		}
		size = 0;
        // Uses the same start and test as getFirstBooleanNode, so size equals the final
        // currentIndex.
        PathNode cNode = contextNode;
        while (cNode != null) {
            if((cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) &&
               (NodeUtils.stripQuotes(literal).equals(
                 ((ProcessingInstruction) cNode).getTarget())
               )) {
                size++;
            }
            cNode = nextNode(cNode);

        }
        return size;
    }

    // Next node in document order below the context node, or null when done
    private PathNode nextNode(PathNode aNode) throws XPathException  {
        // Children come before siblings, which gives pre-order.
        if (aNode.hasChildNodes()) {
            return (PathNode) aNode.getFirstChild();
        }
        // Climbs back up without going past the context node, so the walk stays inside its
        // subtree.
        while(!aNode.equals(contextNode)) {
            if(aNode.getNextSibling() != null) {
                return (PathNode) aNode.getNextSibling();
            } else {
                aNode = aNode.getAxisParent(contextRoot);
            }
        }
        // Reached when the climb returns to contextNode with no further siblings.
        return null;
    }

    /**
     * copyNodeSet - creates an exact copy of this NodeSet
     *
     * @return	the copy
     * @throws XPathException
     */
   @Override
   public XPathNodeIterator copyNodeSet() throws XPathException  {
		// Only the literal is copied. Context and position start fresh.
		return new ProcessingInstructionDescendantOrSelfIterator(literal);
	}
}
