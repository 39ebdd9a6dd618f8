/*
 * Evaluates a two-step path. Each node from the outer iterator becomes the context node for the
 * inner iterator, with the outer's current index as position and the outer iterator itself as
 * context set. Inner results are streamed one outer node after another. The result counts as
 * ordered only when built with justChildren set; otherwise getSize counts through a SortedNodeSet.
 * getFirstBooleanNode must run before getNextNode, since only it resets the outer step.
 */
package minetra.engine;

public class NestedPath
	extends XPathNodeIterator
{
	public NestedPath( XPathNodeIterator outer, XPathNodeIterator inner, boolean justChildren ) throws XPathException
	{
		outerStep = outer;
		innerStep = inner;
		childrenOnly = justChildren;
		ordered = justChildren;
	}

	public boolean isChildrenOnly()
	{
		return childrenOnly;
	}

	public PathNode getFirstNode() throws XPathException
	{
		PathNode oldNode = null;
		outerStep.reset( contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot );
		PathNode cStepNode = outerStep.getFirstBooleanNode();
		// Scans every outer node instead of stopping at the first hit, replacing oldNode whenever
		// DocumentOrderComparator.compareNodes(oldNode, cNode) returns 1; oldNode starts at null,
		// and currentIndex and cachedNode are not touched.
		for ( ;cStepNode != null; cStepNode = outerStep.getNextNode() ) {
			innerStep.reset( contextBinding, cStepNode, outerStep.getIndex(), outerStep, contextRoot);
			PathNode cNode = innerStep.getFirstNode();
			if ( DocumentOrderComparator.compareNodes( oldNode, cNode ) == 1 )
				oldNode = cNode;
		}
		return oldNode;
	}

	public PathNode getFirstBooleanNode() throws XPathException
	{
		currentIndex = 0;
		outerStep.reset( contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot );
		PathNode cStepNode = outerStep.getFirstBooleanNode();
		// Outer nodes whose inner step yields nothing are skipped; cachedNode ends up null when
		// the outer step runs out first.
		while ( true ) {
			if ( cStepNode == null ) {
				cachedNode = null;
				return null;
			}
			innerStep.reset( contextBinding, cStepNode, outerStep.getIndex(), outerStep, contextRoot);
			cachedNode = innerStep.getFirstBooleanNode();
			if ( cachedNode != null )
				break;
			cStepNode = outerStep.getNextNode();
		}
		currentIndex++;
		return cachedNode;
	}

	public PathNode getNextNode()
		throws XPathException
	{
		// The inner step is drained first; only when it is empty does the outer step advance, and
		// each new outer node's inner step is restarted through getFirstBooleanNode.
		cachedNode = innerStep.getNextNode();
		if ( cachedNode != null ) {
			currentIndex++;
			return cachedNode;
		}
		for ( PathNode cStepNode = outerStep.getNextNode(); cStepNode != null; cStepNode = outerStep.getNextNode() ) {
			innerStep.reset( contextBinding, cStepNode, outerStep.getIndex(), outerStep, contextRoot);
			cachedNode = innerStep.getFirstBooleanNode();
			if ( cachedNode != null ) {
				currentIndex++;
				return cachedNode;
			}
		}
		cachedNode = null;
		return cachedNode;
	}

	public int getSize()
		throws XPathException
	{
		if ( size != -1 ) {
			return size;
		}
		// Works on a copy reset to the same context so this iterator's position is not disturbed;
		// unordered results are counted through SortedNodeSet, ordered ones by a plain walk.
		NestedPath mCopy = (NestedPath) copyNodeSet();
		mCopy.reset( contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot );
		if ( !mCopy.isOrdered() ) {
			SortedNodeSet orderedUniqueNodeSet = new SortedNodeSet( mCopy );
			orderedUniqueNodeSet.reset( contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot
);
			size = orderedUniqueNodeSet.getSize();
		} else {
			size = 0;
			for ( PathNode cNode = mCopy.getFirstBooleanNode(); cNode != null; cNode = mCopy.getNextNode() ) {
				size++;
			}
		}
		return size;
	}
        
        public XPathNodeIterator copyNodeSet() throws XPathException{
            return new NestedPath(outerStep.copyNodeSet(), innerStep.copyNodeSet(), childrenOnly);
        }

	private XPathNodeIterator outerStep;
	private XPathNodeIterator innerStep;
	private boolean childrenOnly;
}
