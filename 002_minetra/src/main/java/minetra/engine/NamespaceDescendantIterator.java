package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import org.w3c.dom.Node;

/**
 * Iterates the descendants of the context node that are elements in the
 * namespace of the given qualified name.
 */
public class NamespaceDescendantIterator extends NamedTest
{
	public NamespaceDescendantIterator(final QualifiedName qname) throws XPathException
	{
		super(qname);
	}

	@Override
	public PathNode getFirstNode() throws XPathException
	{
		return getFirstBooleanNode();
	}

	@Override
	public PathNode getFirstBooleanNode() throws XPathException
	{
		// The counter starts again at zero for each new scan.
		currentIndex = 0;

		// This assumes the iteration starts from contextNode; the name ids are then resolved
		// against the first node's location info.
		cachedNode = nextNode(contextNode);
		// A context with no descendants leaves cachedNode null and the ids unresolved. The loop
		// then does not run and null is returned.
		if (cachedNode != null)
			resolveNameIds(cachedNode.getLocationInfo());

		while (cachedNode != null)
		{
			// Only the namespace id is compared, so any element in the qname's namespace matches,
			// whatever its local name.
			if (cachedNode.getNodeType() == Node.ELEMENT_NODE && ((ElementNode) cachedNode).getUriCode() == namespaceUriId)
			{
				currentIndex++;
				break;
			}

			// The check looks at the node being left. Stepping out of a library child that does
			// not lock with its parent switches the ids to the next node's location info.
			final PathNode oldNode = cachedNode;
			cachedNode = nextNode(cachedNode);
			if (cachedNode != null)
			{
				// refresh the name ids unless the previous node locks with its
				// parent
				if (oldNode instanceof MinetraLibraryChildIf)
				{
					final MinetraLibraryChildIf libChild = (MinetraLibraryChildIf) oldNode;
					if (!libChild.locksWithParent())
						resolveNameIds(cachedNode.getLocationInfo());
				}
			}
		}
		return cachedNode;
	}

	@Override
	public PathNode getNextNode() throws XPathException
	{
		// This starts from the last match, so it must follow a call that returned a node; nextNode
		// needs a non-null argument.
		PathNode oldNode = cachedNode;
		cachedNode = nextNode(cachedNode);
		if (cachedNode != null)
		{
			// refresh the name ids unless the previous node locks with its
			// parent
			if (oldNode instanceof MinetraLibraryChildIf)
			{
				final MinetraLibraryChildIf libChild = (MinetraLibraryChildIf) oldNode;
				if (!libChild.locksWithParent())
					resolveNameIds(cachedNode.getLocationInfo());
			}
		}

		while (cachedNode != null)
		{
			if (cachedNode.getNodeType() == Node.ELEMENT_NODE && ((ElementNode) cachedNode).getUriCode() == namespaceUriId)
			{
				// currentIndex counts up as matches are returned: 1 for the first, 2 for the
				// second, and so on.
				currentIndex++;
				break;
			}

			oldNode = cachedNode;
			cachedNode = nextNode(cachedNode);
			if (cachedNode != null)
			{
				// refresh the name ids unless the previous node locks with its
				// parent
				if (oldNode instanceof MinetraLibraryChildIf)
				{
					final MinetraLibraryChildIf libChild = (MinetraLibraryChildIf) oldNode;
					if (!libChild.locksWithParent())
						resolveNameIds(cachedNode.getLocationInfo());
				}
			}
		}

		return cachedNode;
	}

	@Override
	public int getSize() throws XPathException
	{
		// The count is cached after the first call; -1 marks it as not yet computed.
		if (size != -1) return size;

		int npfCode = 0;
		int nnsCode = 0;
		size = 0;

		// The context node itself is skipped. Counting starts at the first node after it in
		// document order.
		PathNode cNode = nextNode(contextNode);

		if (cNode != null)
		{
			// npfCode is computed but never read; only the namespace code filters the count.
			npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
			nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
		}

		while (cNode != null)
		{
			if (cNode.getNodeType() == Node.ELEMENT_NODE && ((ElementNode) cNode).getUriCode() == nnsCode)
			{
				size++;
			}

			final PathNode oldNode = cNode;
			cNode = nextNode(cNode);
			if (cNode != null)
			{
				// refresh the name codes unless the previous node locks with
				// its parent
				if (oldNode instanceof MinetraLibraryChildIf)
				{
					final MinetraLibraryChildIf libChild = (MinetraLibraryChildIf) oldNode;
					if (!libChild.locksWithParent())
					{
						npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
						nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
					}
				}
			}
		}

		return size;
	}

	/**
	 * Returns the node following the given one in document order, staying
	 * below the context node.
	 */
	private PathNode nextNode(PathNode aNode) throws XPathException
	{
		// Children are visited before following siblings, which keeps the walk in document order.
		if (aNode.hasChildNodes())
			return (PathNode) aNode.getFirstChild();

		// The walk climbs through ancestors until it reaches contextNode, so it never leaves that
		// subtree; null means the subtree is used up.
		while (!aNode.equals(contextNode))
		{
			if (aNode.getNextSibling() != null)
				return (PathNode) aNode.getNextSibling();

			aNode = aNode.getAxisParent(contextRoot);
		}
		// This is reached only after climbing back to contextNode without finding a next sibling.
		return null;
	}

	public XPathNodeIterator copyNodeSet() throws XPathException
	{
		// The copy keeps only the qname, not the position or any cached state.
		return new NamespaceDescendantIterator(qname);
	}

}
