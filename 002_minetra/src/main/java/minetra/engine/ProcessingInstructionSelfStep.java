package minetra.engine;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Self step that keeps the context node only when it is a processing instruction with the
 * requested target. The result holds zero or one node.
 */
public class ProcessingInstructionSelfStep extends NamedTest
{
    
    /** Creates a new instance of ProcessingInstructionSelfStep 
     * @param aString the parameter to the XPath, meaning the name of the required
     * Processing Instruction
     * @exception XPathException if the name is not valid
     */
    public ProcessingInstructionSelfStep(String aString)
    throws XPathException
    {
        super(aString);
    }
    
    @Override
    public PathNode getFirstNode()
    throws XPathException
    {
        return getFirstBooleanNode();
    }
    
    @Override
    public PathNode getFirstBooleanNode()
    throws XPathException
    {
        // Restarts iteration; the context node itself is the only possible match.
        currentIndex=0;
        cachedNode=contextNode;
        // Type 7 is a processing instruction. The literal is compared with its quotes removed, so
        // the target name must match exactly.
        if(cachedNode.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE && NodeUtils.stripQuotes(literal).equals(((ProcessingInstruction)cachedNode).getTarget())) {
            // currentIndex becomes 1, which matches the size of 1 that getSize reports for the
            // same node.
            currentIndex++;
            return cachedNode;
        }
        cachedNode=null;
        return cachedNode;
    }
    
    /**
     * At most one node can match, so there is never a next node.
     */
    @Override
    public PathNode getNextNode()
    throws XPathException
    {
        cachedNode=null;
        return cachedNode;
    }
    
    
    @Override
    public int getSize()
    throws XPathException
    {
        // A size of -1 means not yet computed. With no match it is set to 0 and returned.
        if (size!=-1) return size;
        // This is the same test as in getFirstBooleanNode, so size and iteration agree.
        PathNode cNode=contextNode;
        if(cNode.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE && NodeUtils.stripQuotes(literal).equals(((ProcessingInstruction)cNode).getTarget())) {
            size=1;
        } else {
            size=0;
        }
        return size;
    }
    
    @Override
    public XPathNodeIterator copyNodeSet()
    throws XPathException
    {
        // The copy starts fresh from the literal and carries no context or iteration state.
        return new ProcessingInstructionSelfStep(literal);
    }
    
}
