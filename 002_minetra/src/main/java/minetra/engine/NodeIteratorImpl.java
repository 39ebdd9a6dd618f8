package minetra.engine;

import java.util.Collection;

import org.w3c.dom.DOMException;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public class NodeIteratorImpl
    extends NodeTraversal
    implements NodeIterator
{
    /**
     * This variable stores all registered node iterators per session, for the purpose of updating them
     * when a node from their traversal is removed from the DOM tree.
     */
    private static final SessionLocal<Collection<NodeIteratorImpl>> ITERATORS_BY_SESSION = new SessionLocal<Collection<NodeIteratorImpl>>();

    /**
     * Whether the cursor of this iterator is positioned after {@link #currentNode} rather than before it.
     */
    private boolean currentIsPending;

    /**
     * Keeps track of the current position of this iterator's cursor
     */
    private PersistentNode currentNode;

    /**
     * Whether or not this node iterator has been detached.
     */
    private boolean detached;

    /**
     * Construct a new iterator.
     *
     * @param root                    the root node of the iterator
     * @param whatToShow              which node types to be iterated
     * @param filter                  the node filter
     * @param expandEntityReferences  whether entity references are expanded
     */
    public NodeIteratorImpl(final PersistentNode root, final long whatToShow, final NodeFilter filter, final boolean expandEntityReferences)
    {
        super(root, whatToShow, filter, expandEntityReferences);
        this.currentNode = root;
        // A null root yields an iterator that is detached from the start and never registered.
        this.detached = root == null;
        register();
    }

    /**
     * @see org.w3c.dom.traversal.NodeIterator#getWhatToShow()
     */
    @Override
    public int getWhatToShow()
    {
        return super.getWhatToShow();
    }

    /**
     * @see org.w3c.dom.traversal.NodeIterator#getFilter()
     */
    @Override
    public NodeFilter getFilter()
    {
        return super.getFilter();
    }

    /**
     * @see org.w3c.dom.traversal.NodeIterator#getExpandEntityReferences()
     */
    @Override
    public boolean getExpandEntityReferences()
    {
        return super.getExpandEntityReferences();
    }

    /**
     * @see org.w3c.dom.traversal.NodeIterator#getRoot()
     */
    @Override
    public PersistentNode getRoot()
    {
        return super.getRoot();
    }

    /**
     * Check if the specified node is rejected by this iterator.
     *
     * @param node  the node to check
     * @return      <code>true</code> if the specified node is rejected.
     */
    @Override
    public boolean isRejectedNode(PersistentNode node)
    {
        return isEntityReferenceSkipped(node);
    }

    /**
     * Returns the next node in the list of iterated nodes.
     */
    public PersistentNode nextNode()
    {
        if (detached)
        {
            throw new DomErrorException(DOMException.INVALID_STATE_ERR);
        }
        // Right after construction, or after previousNode, the cursor is before currentNode, so
        // the first nextNode returns that node itself if it is accepted.
        if (!currentIsPending)
        {
            currentIsPending = true;
            if (isAccepted(currentNode))
            {
                return currentNode;
            }
        }
        PersistentNode node = getFollowingNode(currentNode);
        // At the end, null is returned and currentNode is left as is, so a later previousNode
        // still works from the last node.
        if (node != null)
        {
            currentNode = node;
        }
        return node;
    }

    /**
     * Returns the previous node in the list of iterated nodes.
     */
    public PersistentNode previousNode()
    {
        if (detached)
        {
            throw new DomErrorException(DOMException.INVALID_STATE_ERR);
        }
        if (currentIsPending)
        {
            currentIsPending = false;
            if (isAccepted(currentNode))
            {
                return currentNode;
            }
        }

        PersistentNode node = getPrecedingNode(currentNode);
        if (node != null)
        {
            currentNode = node;
        }
        return node;
    }

    /**
     * Moves the current position of this iterator away from a node that is being removed.
     */
    private void adjustAfterRemoval(final PersistentNode removedNode)
    {
        PersistentNode node = removedNode;

        if (currentIsPending)
        {
            currentNode = getPrecedingCandidate(node);
        }
        else
        {
            // With the cursor before the removed node, it moves to a following sibling of the node
            // or of an ancestor. If there is none, it switches to after and retries. The retry
            // takes the pending branch, so the recursion stops there.
            node = getNextAncestorSibling(node);
            if (node == null)
            {
                currentIsPending = true;
                adjustAfterRemoval(removedNode);
            }
            else
            {
                currentNode = node;
            }
        }
    }

    /**
     * Detaches this iterator. After detaching, nextNode() and previousNode() throw a DOMException.
     */
    public void detach()
    {
        if (!detached)
        {
            detached = true;
            unregisterIterator(root.getSession(), this);
        }
    }

    /**
     * Registers this iterator if it wasn't detached, so changes to the DOM will be taken into account.
     */
    private void register()
    {
        if (!detached)
        {
            registerIterator(root.getSession(), this);
        }
    }

    /**
     * Called when a node has been removed from the DOM tree.
     * This will update the pointer to the current node if that node is being removed, or
     * if the node being removed is one of its ancestors.
     */
    public void nodeRemoved(final PersistentNode removedNode)
    {
        // This walks up from the current node. Reaching root first means the removal is at or
        // above root, and the iterator does not move. It adjusts only when the removed node is the
        // current node or one of its ancestors below root.
        for (PersistentNode node = currentNode; node != null; node = node.getParent())
        {
            if (node.equals(root))
            {
                return;
            }
            if (node.equals(removedNode))
            {
                adjustAfterRemoval(node);
                break;
            }
        }
    }

    /**
     * Registers a iterator with a session, so changes to the DOM are taken into account.
     * @param session   the session to register the iterator with
     * @param iterator  the iterator to register
     */
    private static void registerIterator(final BaseSession session, final NodeIteratorImpl iterator)
    {
        // The collection is created lazily, one per session.
        Collection<NodeIteratorImpl> list = ITERATORS_BY_SESSION.getLocal(session);
        if (list == null)
        {
            list = new WeakCollection<NodeIteratorImpl>();
            ITERATORS_BY_SESSION.setLocal(session, list);
        }
        list.add(iterator);
    }

    /**
     * Unregisters an iterator from a session.
     * @param session   the session with which the iterator was registered
     * @param iterator  the iterator to unregister
     */
    private static void unregisterIterator(final BaseSession session, final NodeIteratorImpl iterator)
    {
        Collection<NodeIteratorImpl> list = ITERATORS_BY_SESSION.getLocal(session);
        if (list != null)
        {
            list.remove(iterator);
        }
    }

    /**
     * Notify all node iterators registered with the node's session that the specified node was removed from the DOM tree
     * @param removedNode the node that was removed
     */
    public static void notifyNodeRemoved(final PersistentNode removedNode)
    {
        final Collection<NodeIteratorImpl> list = ITERATORS_BY_SESSION.getLocal(removedNode.getSession());
        if (list != null && !list.isEmpty())
        {
            for (NodeIteratorImpl iterator : list)
            {
                // Null entries from the collection are skipped.
                if (iterator != null)
                {
                    iterator.nodeRemoved(removedNode);
                }
            }
        }
    }

}
