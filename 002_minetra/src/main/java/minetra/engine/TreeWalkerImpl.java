package minetra.engine;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

public class TreeWalkerImpl extends NodeTraversal implements TreeWalker {
	private PersistentNode currentNode;

	public TreeWalkerImpl(PersistentNode root, long whatToShow, NodeFilter nodeFilter, 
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
	public PersistentNode getRoot() {
		return super.getRoot();
	}

	public PersistentNode getCurrentNode() {
		return currentNode;
	}

	public void setCurrentNode(Node currentNode) {
		if (currentNode == null) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, 
					"Setting the currentNode to null is not allowed");
		}
		this.currentNode = (PersistentNode) currentNode;
	}

	/**
	 * Climbs past ancestors the filter does not accept, and stops at root, so the walker never
	 * leaves the root's subtree.
	 */
	private PersistentNode getParentInView(PersistentNode node) {
		if (node == null || node.equals(root)) {
			return null;
		}

		PersistentNode parent = node.getParent();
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
	public PersistentNode parentNode() {
		if (getCurrentNode() == null) {
			return null;
		}

		PersistentNode node = getParentInView(currentNode);
		if (node != null) {
			currentNode = node;
		}
			
		return node;
	}

	private PersistentNode firstChildInView(PersistentNode node) {
		// A rejected node or a skipped entity reference hides its whole subtree, so it has no
		// children in view.
		if (node == null || isRejectedByFilter(node) || isEntityReferenceSkipped(node)) {
			return null;
		}

		PersistentNode child = node.getFirstChild();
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
			PersistentNode nextLevelChild = firstChildInView(child);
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
	public PersistentNode firstChild() {
		if (getCurrentNode() == null) {
			return null;
		}

		PersistentNode node = firstChildInView(currentNode);
		if (node != null) {
			currentNode = node;
		}
		
		return node;
	}

	/**
	 * Mirror of firstChildInView working from the last child backward.
	 */
	private PersistentNode lastChildInView(PersistentNode node) {
		if (node == null || isRejectedByFilter(node) 
											|| isEntityReferenceSkipped(node)) {
			return null;
		}

		PersistentNode child = node.getLastChild();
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
			PersistentNode nextLevelChild = lastChildInView(child);
			if (nextLevelChild == null) {
				// No child in view: continue with the previous sibling
				return previousSiblingInView(child);
			}
			
			return nextLevelChild;
		}
				
		if (filterValue == NodeFilter.FILTER_REJECT) {
			PersistentNode sibling = child.getPreviousSibling();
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
	public PersistentNode lastChild() {
		// Unlike the other move methods there is no null check on the current node here;
		// lastChildInView returns null for null.
		PersistentNode node = lastChildInView(currentNode);
		if (node != null) {
			currentNode = node;
		}
			
		return node;
	}

	/**
	 * Used when a node has no previous sibling: climbs through transparent ancestors to find an
	 * earlier sibling; a visible parent ends the search.
	 */
	private PersistentNode nextSiblingAncestor(PersistentNode node) {
		PersistentNode parent = node.getParent();
		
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

	private PersistentNode previousSiblingInView(PersistentNode node) {
		PersistentNode sibling = node.getPreviousSibling();
		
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
			PersistentNode child = lastChildInView(sibling);
			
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
	public PersistentNode previousSibling() {
		// The root has no siblings in view, so sibling moves from it return null.
		if (getCurrentNode() == null || currentNode.equals(root)) {
			return null;
		}

		PersistentNode node;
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
	private PersistentNode previousSiblingAncestor(PersistentNode node) {
		if (node == null) {
			return null;
		}
		
		PersistentNode parent = node.getParent();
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

	private PersistentNode nextSiblingInView(PersistentNode node) {
		PersistentNode sibling = node.getNextSibling();
		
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
			PersistentNode child = firstChildInView(sibling);
			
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
	public PersistentNode nextSibling() {
		if (getCurrentNode() == null || (root.equals(currentNode))) {
			return null;
		}

		PersistentNode node;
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
	public PersistentNode previousNode() {
		if (getCurrentNode() == null) {
			return null;
		}

		PersistentNode node = getPrecedingNode(currentNode);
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
	public PersistentNode nextNode() {
		if (getCurrentNode() == null) {
			return null;
		}

		PersistentNode node = getFollowingNode(currentNode);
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
	public PersistentNode getFollowingNode(PersistentNode origin) {
		PersistentNode node = origin;

		short filterValue = filterNode(node);
		do {
			PersistentNode child;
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
	private short filterNode(PersistentNode node) {
		if (getFilter() != null) {
			return getFilter().acceptNode(node);
		} 
		
		return NodeFilter.FILTER_ACCEPT;
	}
}
