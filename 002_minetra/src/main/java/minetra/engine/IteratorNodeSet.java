/*
 * Wraps a node iterator as an XPath node set that is marked unordered and hands out nodes one at a
 * time in the iterator's own order. getNextNode caches each node and counts the index up, and
 * getSize asks the iterator for its size.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;

public class IteratorNodeSet extends XPathNodeIterator
{
    private MinetraNodeIteratorIf iterator;
    
    public IteratorNodeSet(MinetraNodeIteratorIf nodeSetIf) throws XPathException {

        iterator = nodeSetIf;
        ordered = false;
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        // Scans the whole iterator and keeps the node that compares first, so the iterator stands
        // at its end afterwards.
        PathNode oldNode = null;
        PathNode currentNode = null;

        while(iterator.hasNext()){
        	currentNode = (PathNode)iterator.next();
        	if(DocumentOrderComparator.compareNodes(currentNode, oldNode)==-1){
        		oldNode = currentNode;
        	}
        }

        return oldNode;
    }

    
    @Override
    public PathNode getFirstBooleanNode() throws XPathException{
        // Only the index is reset; the iterator goes on from where it stands.
        currentIndex = 0;
        return getNextNode();
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        if(iterator.hasNext()){
            cachedNode = (PathNode)iterator.next();
            currentIndex++;
            return cachedNode;
        } 
        
        return null;
    }

    @Override
    public int getSize() throws XPathException{
        return iterator.size();
    }

    @Override
    public XPathNodeIterator copyNodeSet()
        throws XPathException
    {
        // The copy wraps the same iterator, so both sets draw from one stream.
        IteratorNodeSet ns = new IteratorNodeSet(iterator);
        return ns;
    }
}
