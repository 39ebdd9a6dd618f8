package minetra.engine;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

public class TreeWalkerImpl extends NodeTraversal implements TreeWalker {
	private Node2 currentNode;

	public TreeWalkerImpl(Node2 root, long whatToShow, NodeFilter nodeFilter, 
													boolean expandEntityReferences) {
		super(root, whatToShow, nodeFilter, expandEntityReferences);
		
		currentNode = this.root;
	}

	@Override
	public int getWhatToShow() {
		return super.getWhatToShow();
	}

	@Override
	public NodeFilter getFilter() {
		return super.getFilter();
	}

	@Override
	public boolean getExpandEntityReferences() {
		return super.getExpandEntityReferences();
	}

	@Override
	public Node2 getRoot() {
		return super.getRoot();
	}

	public Node2 getCurrentNode() {
		return currentNode;
	}

	public void setCurrentNode(Node currentNode) {
		if (currentNode == null) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, 
					"Setting the currentNode to null is not allowed");
		}
		this.currentNode = (Node2) currentNode;
	}

	/**
	 * Climbs past ancestors the filter does not accept, and stops at root, so the walker never
	 * leaves the root's subtree.
	 */
	private Node2 getParentInView(Node2 node) {
		if (node == null || node.equals(root)) {
			return null;
		}

		Node2 parent = node.getParent();
		if (parent != null) {
			if (!isAccepted(parent)) {
				return getParentInView(parent);
			}
		}
		
		return parent;
	}

	/**
	 * The parentNode method moves the TreeWalker to the parent of the current
	 * node (subject to the filter).
	 */
	public Node2 parentNode() {
		if (getCurrentNode() == null) {
			return null;
		}

		Node2 node = getParentInView(currentNode);
		if (node != null) {
			currentNode = node;
		}
			
		return node;
	}

	private Node2 firstChildInView(Node2 node) {
		// A rejected node or a skipped entity reference hides its whole subtree, so it has no
		// children in view.
		if (node == null || isRejectedByFilter(node) || isEntityReferenceSkipped(node)) {
			return null;
		}

		Node2 child = node.getFirstChild();
		if (child == null) {
			return null;
		}

		short filterValue = filterNode(child);
				
		// A skipped child or one of an unshown type is transparent: its own visible descendants
		// stand in its place.
		if (filterValue == NodeFilter.FILTER_SKIP || !isShownType(child)) {
			
			// Skipped entity reference: continue with the next sibling
			if (isEntityReferenceSkipped(child)) {
				return nextSiblingInView(child);
			}
			
			// Try the first child of the skipped child
			Node2 nextLevelChild = firstChildInView(child);
			if (nextLevelChild == null) {
				// No child in view: continue with the next sibling
				return nextSiblingInView(child);
			}
			
			return nextLevelChild;
		}
				
		if (filterValue == NodeFilter.FILTER_REJECT) {
			return nextSiblingInView(child);
		}			
						
		return child;
	}

	/**
	 * The firstChild method moves the TreeWalker to the first child of the 
	 * current node (subject to the filter).
	 */
	public Node2 firstChild() {
		if (getCurrentNode() == null) {
			return null;
		}

		Node2 node = firstChildInView(currentNode);
		if (node != null) {
			currentNode = node;
		}
		
		return node;
	}

	/**
	 * Mirror of firstChildInView working from the last child backward.
	 */
	private Node2 lastChildInView(Node2 node) {
		if (node == null || isRejectedByFilter(node) 
											|| isEntityReferenceSkipped(node)) {
			return null;
		}

		Node2 child = node.getLastChild();
		if (child == null) {
			return null;
		}
		
		short filterValue = filterNode(child);
		if (filterValue == NodeFilter.FILTER_SKIP || !isShownType(child)) {
			
			// Skipped entity reference: continue with the previous sibling
			if (isEntityReferenceSkipped(child)) {
				return previousSiblingInView(child);
			}
			
			// Try the last child of the skipped child
			Node2 nextLevelChild = lastChildInView(child);
			if (nextLevelChild == null) {
				// No child in view: continue with the previous sibling
				return previousSiblingInView(child);
			}
			
			return nextLevelChild;
		}
				
		if (filterValue == NodeFilter.FILTER_REJECT) {
			Node2 sibling = child.getPreviousSibling();
			if (sibling != null) {
				return previousSiblingInView(child);
			}
			
			return null;
		}
		
		return child;
	}

	/**
	 * The lastChild method moves the TreeWalker to the last child of the
	 * current node (subject to the filter).
	 */
	public Node2 lastChild() {
		// Unlike the other move methods there is no null check on the current node here;
		// lastChildInView returns null for null.
		Node2 node = lastChildInView(currentNode);
		if (node != null) {
			currentNode = node;
		}
			
		return node;
	}

	/**
	 * Used when a node has no previous sibling: climbs through transparent ancestors to find an
	 * earlier sibling; a visible parent ends the search.
	 */
	private Node2 nextSiblingAncestor(Node2 node) {
		Node2 parent = node.getParent();
		
		if (parent == null || root.equals(node)) {
			return null;
		}
		
		if (!isSkippedByFilter(parent) && isShownType(parent)) {
			// The iteration is over
			return null;
		}

		if (parent.getPreviousSibling() != null) {
			return parent.getPreviousSibling();
		}
		
		return nextSiblingAncestor(parent);
	}

	private Node2 previousSiblingInView(Node2 node) {
		Node2 sibling = node.getPreviousSibling();
		
		// If there is no sibling try to get the previous sibling of an ancestor
		if (sibling == null) {
			sibling = nextSiblingAncestor(node);
			if (sibling == null) {
				return null;
			}
		}
		
		short filterValue = filterNode(sibling);
		if (filterValue == NodeFilter.FILTER_SKIP || !isShownType(sibling)) {

			// Get the last child of the skipped sibling
			Node2 child = lastChildInView(sibling);
			
			// No child in view: continue with the previous sibling
			if (child == null) {
				return previousSiblingInView(sibling);
			}

			return child;
		}
		
		if (filterValue == NodeFilter.FILTER_REJECT) {
			return previousSiblingInView(sibling);
		}
			
		return sibling;
	}
	
	/**
	 * The previousSibling method moves the TreeWalker to the previous sibling 
	 * of the current node (subject to the filter).
	 */
	public Node2 previousSibling() {
		// The root has no siblings in view, so sibling moves from it return null.
		if (getCurrentNode() == null || currentNode.equals(root)) {
			return null;
		}

		Node2 node;
		node = previousSiblingInView(currentNode);
		if (node != null) {
			currentNode = node;
		}

		return node;
	}	

	/**
	 * Forward counterpart of nextSiblingAncestor, used by nextSiblingInView; it also stops when
	 * the parent is root.
	 */
	private Node2 previousSiblingAncestor(Node2 node) {
		if (node == null) {
			return null;
		}
		
		Node2 parent = node.getParent();
		if (parent == null || root.equals(parent)) {
			return null;
		}
		
		if (!isSkippedByFilter(parent) && isShownType(parent)) {
			// The iteration is over
			return null;
		}
		
		if (parent.getNextSibling() != null) {
			return parent.getNextSibling();
		}
		
		return previousSiblingAncestor(parent);
	}

	private Node2 nextSiblingInView(Node2 node) {
		Node2 sibling = node.getNextSibling();
		
		// If there is no sibling try to get the next sibling of an ancestor
		if (sibling == null) {
			sibling = previousSiblingAncestor(node);
			if (sibling == null) {
				return null;
			}
		}
		
		short filterValue = filterNode(sibling);
		if (filterValue == NodeFilter.FILTER_SKIP || !isShownType(sibling)) {

			// Get the first child of the skipped sibling
			Node2 child = firstChildInView(sibling);
			
			// No child in view: continue with the next sibling
			if (child == null) {
				return nextSiblingInView(sibling);
			}
			
			return child;
		}
		
		if (filterValue == NodeFilter.FILTER_REJECT) {
			return nextSiblingInView(sibling);
		}
			
		return sibling;
	}
	
	/**
	 * The nextSibling method moves the TreeWalker to the next sibling of the
	 * current node (subject to the filter).
	 */
	public Node2 nextSibling() {
		if (getCurrentNode() == null || (root.equals(currentNode))) {
			return null;
		}

		Node2 node;
		if ((node = nextSiblingInView(currentNode)) != null) {
			currentNode = node;
		}

		return node;
	}

	/**
	 * The previousNode method moves the TreeWalker to the previous visible node
	 * in document order relative to the current node, and returns the new
	 * node. If the current node has no previous node, null is returned.
	 */
	public Node2 previousNode() {
		if (getCurrentNode() == null) {
			return null;
		}

		Node2 node = getPrecedingNode(currentNode);
		if (node != null) {
			currentNode = node;
		}

		return node;
	}

	/**
	 * The nextNode method moves the TreeWalker to the next visible node in
	 * document order relative to the current node, and returns the new node.
	 * If the current node has no next node, null is returned.
	 */
	public Node2 nextNode() {
		if (getCurrentNode() == null) {
			return null;
		}

		Node2 node = getFollowingNode(currentNode);
		if (node != null) {
			currentNode = node;
		}

		return node;
	}
	
	/**
	 * Returns the node after origin in document order that is accepted by the
	 * filter and has a shown type, or null if there is none.
	 * 
	 * @param origin
	 *            The node to start from.
	 */
	@Override
	public Node2 getFollowingNode(Node2 origin) {
		Node2 node = origin;

		short filterValue = filterNode(node);
		do {
			Node2 child;
			if (filterValue != NodeFilter.FILTER_REJECT && (child = node.getFirstChild()) != null
					&& !isEntityReferenceSkipped(node)) {
				node = child;
			} else {
				if (node.equals(root)) {
					return null;
				}
				// Leave the subtree of node
				node = getNextAncestorSibling(node);
				if (node == null) {
					return null;
				}
			}
			filterValue = filterNode(node);
		} while (filterValue != NodeFilter.FILTER_ACCEPT || !isShownType(node));

		return node;
	}

	/**
	 * Apply the filter to the node.
	 * 
	 * @param node
	 *            The node to apply the filter to.
	 * @return The value of the filter; without a filter every node is accepted.
	 */
	private short filterNode(Node2 node) {
		if (getFilter() != null) {
			return getFilter().acceptNode(node);
		} 
		
		return NodeFilter.FILTER_ACCEPT;
	}
}
