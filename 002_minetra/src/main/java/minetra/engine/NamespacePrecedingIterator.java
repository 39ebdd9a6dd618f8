/*
 * Selects the elements whose namespace code matches the tested namespace and that come before the
 * context node in document order without being its ancestors. getFirstBooleanNode builds the
 * ancestor chain from the top down, then walks from each ancestor's first child until it meets the
 * next ancestor, and returns the first match. getNextNode resumes that walk from the endNode,
 * ancestors and ancestorIterator state left behind, so it must follow a getFirstBooleanNode call.
 * getSize repeats the walk to count matches and caches the count. Whenever the walk leaves a
 * library child that does not lock with its parent, name ids are resolved again from the next
 * node's location info.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Iterator;
import java.util.Vector;
import org.w3c.dom.Node;

//
// Walks the tree in document order from the context root down along the
// ancestors of the context node and selects the elements in the tested namespace.
//

public class NamespacePrecedingIterator extends NamedTest
{
    /**
     * The next ancestor on the chain; the current stretch of the walk ends on reaching it, and it
     * is never returned itself.
     */
    private transient PathNode      endNode;
    /**
     * Nodes from the topmost node reached by getAxisParent down to the start node, in that order.
     */
    private transient Vector        ancestors;
    /**
     * Position in ancestors, shared between getFirstBooleanNode and getNextNode.
     */
    private transient Iterator      ancestorIterator;   
    
    /**
     * constructor for a NamespacePrecedingIterator
     */

    public NamespacePrecedingIterator(QualifiedName qname) throws XPathException {
    	super(qname);
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
    	// Both entry points start the same walk, so the first node returned is the earliest match
    	// in document order.
    	return getFirstBooleanNode();
    }
    
    @Override
    public PathNode getFirstBooleanNode() throws XPathException {

        PathNode sentinel;

        // Nothing inside the context root precedes the root itself, so the result is empty.
        if(contextNode.equals(contextRoot)){
            cachedNode = null;
            return cachedNode;
        }                      

        // The walk needs a tree node to start from: a point uses its location end, a range the end
        // of its start, an attribute its owner element, a namespace node its parent, and any other
        // node itself.
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) { 
            sentinel = contextNode.getLocationEnd();            
        }
        else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) { 
            sentinel = contextNode.getLocationStart().getLocationEnd();
        }
        else if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
        	sentinel = ((AttributeNode)contextNode).getOwnerElement();
        }
        else if(contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE){
            sentinel = (PathNode)contextNode.getParentNode();
        }
        else{
            sentinel = contextNode; 
        }
        
        if(sentinel.equals(contextRoot)){
            cachedNode = null;
            return cachedNode;
        }                      
        
        // insert the contextNode first in document order.
        cachedNode = sentinel;
        
        // Inserting at index 0 puts each parent before its child. Example: for a node C under A
        // under root R, the vector becomes R, A, C.
        ancestors = new Vector();
        while(cachedNode != null){
        	ancestors.insertElementAt(cachedNode, 0);
        	cachedNode = cachedNode.getAxisParent(contextRoot);
        }
        
        // search linearly through the tree.
        // starting with the first element in the ancestors vector,
        // traverse until reaching the next ancestor.
        // 
        currentIndex = 0;
                
        ancestorIterator = ancestors.iterator();
        
        if(ancestorIterator.hasNext()){
        	cachedNode = (PathNode)ancestorIterator.next();
            // Name ids are first resolved from the topmost node's location info.
            resolveNameIds(cachedNode.getLocationInfo());            
        }
             
        while(ancestorIterator.hasNext()){
        	endNode = (PathNode)ancestorIterator.next();

        	PathNode oldNode = cachedNode;

        	// Each stretch starts at the first child of the previous ancestor, so that ancestor
        	// itself is never tested.
        	cachedNode = (PathNode)cachedNode.getFirstChild();
            if (cachedNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
        		resolveNameIds(cachedNode.getLocationInfo());
            }

        	while(! endNode.equals(cachedNode)){
        		if(cachedNode.getNodeType() == Node.ELEMENT_NODE &&
			        ((ElementNode)cachedNode).getUriCode() == namespaceUriId){
        			// Positions count down: the first match gets the total count from getSize, and
        			// each later match in getNextNode gets one less.
        			currentIndex = getSize();
        			return cachedNode;
        		}

        		oldNode = cachedNode;
        		cachedNode = nextNode(cachedNode);
                if (cachedNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                    resolveNameIds(cachedNode.getLocationInfo());
                }
        	}
        	// The next stretch starts at the first child of the ancestor just reached.
        	cachedNode = endNode;
        }

        // No stretch held a match.
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
    	// The old node is kept so that, after the step, the code can tell whether the walk left a
    	// library child that needs name ids resolved again.
    	PathNode oldNode = cachedNode;

    	// test the next element in the subtree under "endNode". 
        // "endNode" is part of the next ancestor
        //  
        cachedNode = nextNode(cachedNode);
        if (cachedNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
            resolveNameIds(cachedNode.getLocationInfo());
        }
        
        while(! endNode.equals(cachedNode)){
        	if(cachedNode.getNodeType() == Node.ELEMENT_NODE && ((ElementNode)cachedNode).getUriCode() == namespaceUriId){
        		// with ELEMENT NODE
        		currentIndex--;
        		return cachedNode;
        	} 
        	oldNode = cachedNode;
        	cachedNode = nextNode(cachedNode);
            if (cachedNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                resolveNameIds(cachedNode.getLocationInfo());
            }
        } 
        oldNode = cachedNode;

        // This stretch is done; the walk moves to its ending ancestor and goes on through the
        // remaining ancestor pairs the same way getFirstBooleanNode does.
        cachedNode = endNode;
        if (cachedNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
            resolveNameIds(cachedNode.getLocationInfo());
        }

        // while there are more ancestors...
        // 
        while(ancestorIterator.hasNext()){
        	endNode = (PathNode)ancestorIterator.next();

        	oldNode = cachedNode;
        	cachedNode = (PathNode)cachedNode.getFirstChild();
        	if (cachedNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
        		resolveNameIds(cachedNode.getLocationInfo());
        	}
        	
        	while(! endNode.equals(cachedNode)){
        		if(cachedNode.getNodeType() == Node.ELEMENT_NODE &&
			        ((ElementNode)cachedNode).getUriCode() == namespaceUriId){
        			currentIndex--;
        			return cachedNode;
        		}

        		oldNode = cachedNode;
        		cachedNode = nextNode(cachedNode);
                if (cachedNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                    resolveNameIds(cachedNode.getLocationInfo());
                }
        	}
        	cachedNode = endNode;
        }

        // All ancestors are used up, so there is no further match.
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException {

        // A size other than -1 is a count already made and is returned as it is.
        if(size != -1){ return size; }
        
        if(contextNode.equals(contextRoot)){
            size = 0;
            return size;
        }                      
        
        PathNode sentinel;
        
        size = 0;
        
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) { 
            sentinel = contextNode.getLocationEnd();            
        }
        else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) { 
            sentinel = contextNode.getLocationStart().getLocationEnd();
        }
        else if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
        	sentinel = ((AttributeNode)contextNode).getOwnerElement();
        }
        else if(contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE){
            sentinel = (PathNode)contextNode.getParentNode();
        }
        else{
            sentinel = contextNode; 
        }
        
        if(sentinel.equals(contextRoot)){
            size = 0;
            return size;
        }                      
        
        // insert the contextNode first in document order.        
        PathNode cSentinel, cNode = sentinel;
        
        // The same ancestor chain as in getFirstBooleanNode, held locally so that counting leaves
        // the state of a running iteration untouched.
        Vector ancestors = new Vector();
        while(cNode != null){
        	ancestors.insertElementAt(cNode, 0);
        	cNode = cNode.getAxisParent(contextRoot);
        }
                
        // search linearly through the tree.
        // starting with the first element in the sentinels vector,
        // traverse until reaching the next sentinel.  
        //             
        Iterator aIterator = ancestors.iterator();

        // These codes repeat the name resolution done during iteration; the count compares
        // against the locally resolved namespace code.
        int nnsCode=0, npfCode=0;
        
        if(aIterator.hasNext()){
        	cNode = (PathNode)aIterator.next();
            npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
            // nnsCode plays the part of namespaceUriId for this walk and is taken from the same
            // location info that resolveNameIds uses at the start of iteration.
            nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
        }
            
        PathNode oldNode;

        while(aIterator.hasNext()){
        	cSentinel = (PathNode)aIterator.next();
        	
        	oldNode = cNode;
        	cNode = (PathNode)cNode.getFirstChild();
        	if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
        		npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
        		nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
        	}

        	// Counts the matching elements in each stretch. With the chain R, A, C, elements in
        	// R's subtrees before A and in A's subtrees before C are counted, but A and C are not.
        	while(! cSentinel.equals(cNode)){
        		if(cNode.getNodeType() == Node.ELEMENT_NODE &&
                	((ElementNode)cNode).getUriCode() == nnsCode){
        			size++;
        		}
        		
        		oldNode = cNode;
        		cNode = nextNode(cNode);
        		if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
        			npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
        			nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
        		}

        	}
        	oldNode = cNode;

        	cNode = cSentinel;
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
            	npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
            	nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
            }
        }    	
        	        	
        return size;
    }
    
    /**
     * A private method.
     * It retrieves the next node in the tree in document order.
     */
    private PathNode nextNode(PathNode aNode) throws XPathException {
        PathNode cNode = aNode;

        // Finds the document-order successor: the first child if there is one, else the next
        // sibling of the node or of its nearest ancestor that has one.
        if(cNode.hasChildNodes()){
        	return (PathNode)cNode.getFirstChild();
        }

        // Climbing stops at contextRoot, so the walk never leaves the root's subtree; null means
        // nothing follows inside it.
        while(! cNode.equals(contextRoot)) {
        	if(cNode.getNextSibling() != null){
        		return (PathNode)cNode.getNextSibling();
        	}
        	cNode = cNode.getAxisParent(contextRoot);
        }

        return null;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException{
        // The copy gets only the tested name, with none of the walk state or the cached size.
        NamespacePrecedingIterator ns = new NamespacePrecedingIterator(qname);
        return ns;
    }

}
