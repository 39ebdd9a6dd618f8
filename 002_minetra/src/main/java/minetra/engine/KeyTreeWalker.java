package minetra.engine;

import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

import org.w3c.dom.Document;

/**
 * Walks all nodes below a root node that have a given key. Where an index of
 * the given type is available on a container, the nodes are read from that
 * index.
 */
public class KeyTreeWalker implements MinetraTreeWalkerIf
{
	public ContainerNode	root;						// the node under which
													// we are searching for key
													// values
    public PersistentNode      	current;					// the last found node
    
    public int indexType; 	// the type of index to use
	public String		key;						// the key value
	public NodeIterator nodeIterator; 				// iterates the indexed
													// nodes with the key
	public ContainerNode	container;					// the container currently being searched

	/**
	 * A walk starts in the started state: first the index on the root or an ancestor container is
	 * tried, then the walk moves on to other containers.
	 */
	private boolean		started	= true;
    private boolean    	finished;

    public KeyTreeWalker(final PersistentNode rootNode, final String key, final int indexType)
	{
		this.root = (ContainerNode) rootNode;
		this.key = key;
		this.indexType = indexType;
		init();
	}

    public PersistentNode getRoot() {
		return root;
	}

    private void init()
	{
		started = true;
		finished = false;
		current = null;
		container = root;
		nodeIterator = null;
	}

    /**
     * It returns null once finished, and it keeps returning null on every later call until
     * firstNode resets the walker.
     */
    public PersistentNode nextNode() {
        // we are finished
        if (finished)
            return null;

		if (nodeIterator != null)
		{
			if (started)
			{
				// While started, only the first indexed match below the root is taken; later calls
				// just drain the iterator.
				current = firstMatchInKey();
				if (current == null)
					finished = true;
				return current;
            } else {
				if (nodeIterator.hasNext())
				{
                    current = nodeIterator.next();
					return current;
				}
			}
		}
		if (current == null && started)
		{
            final PersistentNode nextNode = findFirstIndexed();
			if (nextNode != null)
			{
				current = nextNode;
				return current;
			}
			if (finished)
				return null;
			// search failed
			if (container instanceof DocumentNode)
			{
                // When no index applies, a document still yields its element with the key as ID,
                // and the walk then ends at that single node.
                final ElementNode element = ((DocumentNode) container).getElementById(key);
				// the element with this ID is the only match in the document
                if (element != null) {
					current = element;
					finished = true;
					return current;
				}
			}
			// From here on the walk moves through the remaining containers below the root in
			// document order.
			started = false;
		}
		// we are between elements, try to find an other document
		if (!started)
        {
            final PersistentNode nextNode = findNextInScope();
			if (nextNode != null)
			{
				current = nextNode;
				return current;
			}
			finished = true;
		}

		return null;
	}

    public PersistentNode previousNode() {
		// not implemented yet
		return null;
	}

    public PersistentNode lastNode() {
        PersistentNode lastElement = currentNode();
        // This drains the walker, so afterwards it is finished and current holds the last node
        // returned.
        while (nextNode() != null)
			lastElement = currentNode();
		return lastElement;
	}

    public PersistentNode firstNode() {
		init();
		return nextNode();
	}

    public PersistentNode currentNode() {
        return current;
    }

    // find the next indexed nodes
    private PersistentNode findFirstIndexed() {
        while (container != null)
        {
            final IndexBase index = getIndex();
            if (index != null)
            {
                nodeIterator = index.getNodesByKey(key);
                if (nodeIterator != null)
                {
                    final PersistentNode node = firstMatchInKey();
                    if (node != null)
                    {
                        current = node;
                        return node;
                    }
                }
                // If an index exists but has no match below the root, the whole walk ends; other
                // containers are not searched.
                finished = true;
                return null;
            } else {
                container = container.getParent();
            }
        }
        // No ancestor has an index, so scanning starts again from the root.
        container = root;
        return null;
    }

    private PersistentNode findNextInScope() {
        PersistentNode nextNode = container;
        while ((nextNode = nextCandidate(nextNode)) != null)
        {
            // try to find the next index from here...
            if (nextNode instanceof ContainerNode)
            {
                container = (ContainerNode) nextNode;
                final IndexBase index = getIndex();
                if (index != null)
                {
                    nodeIterator = index.getNodesByKey(key);
                    // Only the first node of a newly found index is returned; later calls continue
                    // with nodeIterator.
                    if (nodeIterator != null && nodeIterator.hasNext()) return nodeIterator.next();
                } else {
                    if (nextNode instanceof DocumentNode)
                    {
                        final ElementNode element = ((DocumentNode) nextNode).getElementById(key);
                        if (element != null) {
                            return element;
                        }
                    }
                }
            }
        }
        return null;
    }

    private PersistentNode nextCandidate(final PersistentNode node) {
		// If nodeIterator is set, the current container's index has already covered its subtree,
		// so that subtree is skipped.
		if (node instanceof DocumentNode || nodeIterator != null)
		{
			// skip the subtree of a document or of a container whose index
			// has been used
			nodeIterator = null;
            return nextSkippingDescendants(node);
		}
		// otherwise continue with the children
        return node.getNextNodeIn(root);
	}

    // the node after the subtree of node, within the root
    private PersistentNode nextSkippingDescendants(final PersistentNode node) {
        for (PersistentNode up = node; up != null && !up.equals(root); up = up.getParent()) {
            if (up.getNextSibling() != null)
                return up.getNextSibling();
        }
        return null;
    }

	/**
	 * Returns the next node from the index iterator that lies below the root
	 * and, unless no node was found yet, in another document than the current
	 * node.
	 */
    private PersistentNode firstMatchInKey() {
        Document previousDoc;
        final boolean firstElement = current == null;

        if (!firstElement)
            previousDoc = current.getDocument();
		else
			previousDoc = null;

		while (nodeIterator.hasNext())
		{
            final PersistentNode node = nodeIterator.next();
            // After the first match, a node is skipped when it lies in the same document as
            // current, so that each document yields at most one node.
            if (node.hasAncestor(root) && (firstElement || node.getDocument() != previousDoc))
            {
                return node;
            }
		}
		return null;
	}

    private IndexBase getIndex() {
        IndexList indexList = container.indexListIfAny();
        if (indexList != null) return indexList.getIndexByType(indexType);
		return null;
	}
}
