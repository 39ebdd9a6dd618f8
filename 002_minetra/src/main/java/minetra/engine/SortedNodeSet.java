package minetra.engine;

//
// sorts the contents of another nodeset.
// only does magic if needed.
//

public class SortedNodeSet extends XPathNodeIterator
{
	private transient XPathNodeIterator inputSet;
	private boolean sorted;

	// sorted copy of the input set
	private SortedNodeList sortedIterator;

    // c'tor for a NodeSet
	public SortedNodeSet(XPathNodeIterator nodeSet) throws XPathException{
        inputSet = nodeSet;
        // Sorting is deferred until the first read; reset clears the flag again because a new
        // context can change the input.
        sorted = false; // set to false forcefully
    }

    @Override
    public void reset(XPathContext context, PathNode aNode, int position, XPathNodeIterator aNodeSet, PathNode aRoot) throws XPathException
    {
    	super.reset(context, aNode, position, aNodeSet, aRoot);
    	// The input is given the context stored by super, so both iterate against the same context
    	// node and root.
    	inputSet.reset(context, this.contextNode, this.contextPosition, this.contextNodeSet, this.contextRoot);
        sorted = false;
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
    	PathNode oldNode = null;
    	PathNode cNode = inputSet.getFirstBooleanNode(); 
    	while(cNode != null){
    		if(DocumentOrderComparator.compareNodes(oldNode, cNode)==-1){
    			cNode = inputSet.getNextNode();
    			continue;
    		}
    		oldNode = cNode;
    		cNode = inputSet.getNextNode();
    	}
    	return oldNode;
    }    
    
    //
    // returns first node of the sorted set
    //
    @Override
    public PathNode getFirstBooleanNode() throws XPathException{
    	if (!sorted) {
    		ensureSorted();
    	}
    	return sortedIterator.getFirstBooleanNode();
    }

    @Override
    public PathNode getNextNode() throws XPathException {
    	// Valid only after getFirstBooleanNode() has built the sorted copy.
    	return sortedIterator.getNextNode();
    }
    
    @Override
    public int getIndex() throws XPathException{
        return sortedIterator.getIndex();
    }

    @Override
    public int getSize() throws XPathException{
    	if (!sorted) {
    		ensureSorted();
    	}
    	return sortedIterator.getSize();
    }
	
	public void ensureSorted() throws XPathException {
    	if (!sorted) {
    		sortedIterator = SortedNodeList.copyOf(inputSet);
    		sorted = true;
    	}
	}

    @Override
    public XPathNodeIterator copyNodeSet()
        throws XPathException
    {
        // The copy wraps a copy of the input and sorts it again on its own.
        SortedNodeSet ns = new SortedNodeSet(inputSet.copyNodeSet());
        return ns;
    }

}
