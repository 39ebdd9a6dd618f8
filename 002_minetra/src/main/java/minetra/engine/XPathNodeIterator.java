package minetra.engine;

/**
 * Abstract superclass for objects supporting the iteration of nodes returned
 * from path expressions.
 */
public abstract class XPathNodeIterator extends ComparisonOperators {
	public transient PathNode contextNode = null;

	public transient XPathNodeIterator contextNodeSet = null;

	public transient int contextPosition = -1;

	public transient PathNode cachedNode = null;

	public transient int currentIndex = 0;

	public transient int size = -1;

	/**
	 * An empty string also means the value is not cached, so a first node whose string value is
	 * empty is read again on every call.
	 */
	public transient String cachedStringValue = "";

	public transient boolean hasCachedBoolean = false;

	public transient boolean cachedBoolean = false;

	public transient PathNode contextRoot = null;

	public transient XPathContext contextBinding = null;

	/*
	 * Flag to indicate whether nodeset is in document order.
	 */
	public boolean ordered = true;

	/**
	 * Restarts iteration with a new context node and context node set.
	 * 
	 * @param contextAccess
	 *            The access context in which the iterator was created.
	 * @param contextNode
	 *            The context node (dot)
	 * @param contextPosition
	 *            The context node position in contextNodeSet.
	 * @param contextNodeSet
	 *            The context node set from which the context node is chosen
	 * @param contextRoot
	 *            The root context node if within a predicate.
	 */
	public void reset(XPathContext contextAccess, PathNode contextNode,
			int contextPosition, XPathNodeIterator contextNodeSet,
			PathNode contextRoot) throws XPathException {

		// clean "initialized" members
		this.cachedNode = null;
		// Cached values depend on the context, so reset clears them before the new context is
		// stored; otherwise results from the old context would leak through.
		this.currentIndex = 0;
		this.size = -1;
		this.cachedStringValue = "";
		this.hasCachedBoolean = false;

		this.contextNode = contextNode;
		this.contextPosition = contextPosition;
		this.contextNodeSet = contextNodeSet;
		this.contextRoot = contextRoot;
		this.contextBinding = contextAccess;
	}

	/**
	 * Abstract method to get the first node in the node set corresponding to
	 * the path expression which was used to create the node set.
	 * 
	 * @return First node in the list.
	 */
	public abstract PathNode getFirstNode() throws XPathException;

	/**
	 * Abstract method to get the first node in the node set when the node set
	 * is used as a boolean value.
	 * 
	 * @return First node in the list, or null if the set is empty.
	 */
	public abstract PathNode getFirstBooleanNode() throws XPathException;

	/**
	 * Abstract method to get the next node in the node set.
	 * 
	 * @return Next node in the list.
	 */
	public abstract PathNode getNextNode() throws XPathException;

	/**
	 * Get the current index of the member returned using getNextNode().
	 * 
	 * @return Current index.
	 */
	public int getIndex() throws XPathException {
		return this.currentIndex;
	}

	/**
	 * Abstract method to get the size of the node set.
	 * 
	 * @return Size of the node set.
	 */
	public abstract int getSize() throws XPathException;

	/**
	 * The cache is never invalidated when the node changes, only by reset.
	 */
	public String getStringValue() throws XPathException {

		// use cached value if available, assuming the first node has not been
		// changed
		if (this.cachedStringValue != null
				&& !this.cachedStringValue.equals(""))
			return this.cachedStringValue;

		PathNode firstNode = this.getFirstNode();
		if (firstNode != null) {
			cachedStringValue = firstNode.getStringValue();
			return this.cachedStringValue;
		}
		this.cachedStringValue = "";
		return this.cachedStringValue;
	}

	/**
	 * Only whether a first node exists matters, so getFirstBooleanNode can stop at the first
	 * match; both true and false results are cached until reset.
	 */
	public boolean getBooleanValue() throws XPathException {
		// use cached value if available, assuming the first node has not been
		// changed
		if (this.hasCachedBoolean)
			return this.cachedBoolean;

		PathNode firstNode = this.getFirstBooleanNode();

		if (firstNode != null) {
			this.hasCachedBoolean = true;
			this.cachedBoolean = true;
			return this.cachedBoolean;
		}
		this.hasCachedBoolean = true;
		this.cachedBoolean = false;
		return this.cachedBoolean;
	}

	/**
	 * Creates a copy of this nodeset.
	 * 
	 * @return the copy
	 */
	public abstract XPathNodeIterator copyNodeSet() throws XPathException;

	public boolean isOrdered() {
		return this.ordered;
	}
}
