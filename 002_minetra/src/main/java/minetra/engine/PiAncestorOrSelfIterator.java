/*
 * Collects the processing-instruction nodes on the ancestor-or-self path of the context whose
 * target equals the unquoted literal. Matches are gathered into piList root-first. Positions are
 * then handed out in reverse, so getFirstBooleanNode must run before getNextNode to build piList
 * and piIterator.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Selects all 'processing-instruction' nodes in a context that match a nodeTest.
 */
public class PiAncestorOrSelfIterator extends NamedTest
{
    private transient Vector piList;
    private transient Iterator piIterator;

    public PiAncestorOrSelfIterator(String literal) throws XPathException 
    {
        super(literal);
    }

    @Override
    public PathNode getFirstNode() throws XPathException
    {
        return getFirstBooleanNode();
    }
    
    @Override
    public PathNode getFirstBooleanNode() throws XPathException
    {
        piList = new Vector();
        PathNode cNode = null; 
        
        // A point or range is anchored at its end (for a range, the end of its start); any other
        // context node is used as is.
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cNode = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cNode = contextNode.getLocationStart().getLocationEnd();
        } else {
            cNode = contextNode;
        }
        
        while (cNode != null) {
            if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE 
                    && NodeUtils.stripQuotes(literal).equals(((ProcessingInstruction)cNode).getTarget())) 
            {
                // Inserting at index 0 while climbing leaves the list ordered from the topmost
                // match down to the context.
                piList.insertElementAt(cNode, 0);
            }

            // The climb ends when getAxisParent returns null.
            cNode = cNode.getAxisParent(contextRoot);
        }
        
        currentIndex = 0;
        piIterator = piList.iterator();
        cachedNode = null;
        if (piIterator.hasNext()) {
            cachedNode = (PathNode) piIterator.next();
        }
        
        if (cachedNode != null) {
            // The first node gets the largest position. With 3 matches, the topmost is returned at
            // index 3 and the next calls give 2, then 1.
            currentIndex =  piList.size();
        }
        
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException
    {
        if (piIterator.hasNext()) {
            cachedNode = (PathNode) piIterator.next();
            // The position goes down by one for each node returned.
            currentIndex--;
        } else { 
            cachedNode = null;
        }
        
        return cachedNode;
    }
    
    @Override
    public int getSize() throws XPathException
    {
        // A size of -1 means not yet counted, and the result is cached.
        if (size != -1) {
            return size;
        }

        size = 0;
        
        PathNode cNode = null; 
        
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cNode = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cNode = contextNode.getLocationStart().getLocationEnd();
        } else {
            cNode = contextNode;
        }

        // This is the same walk as getFirstBooleanNode, but it only counts matches and leaves
        // piList and the iterator alone.
        while (cNode != null) {
            if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE 
                    && NodeUtils.stripQuotes(literal).equals(((ProcessingInstruction)cNode).getTarget())) 
            {
                size++;
            }
            
            cNode = cNode.getAxisParent(contextRoot);
        }
        
        return size;
    }

    /**
     * Makes a copy of this node set.
     */
    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
    {
        // The copy keeps only the literal, not the context or iteration state.
        return new PiAncestorOrSelfIterator(literal);
    }

}
