package minetra.engine;

/**
 * a Chained Node has methods for using it in an entry chain.<p> A Chained Node contains a reference to a Label cursor
 * and optionally another ChainedNode for linking Chained Nodes into a linked list.<p>
 *
 */
public final class ChainedNode extends ValueReference
    {
    public ChainedNode(Page left, int entryNo)
        {
        super(left, entryNo);
        }


    /**
     * The value is set right after allocation; the target link is left as it is.
     */
    public static ChainedNode create(LibraryChildNode owner,  NodeLabel lc)
        {
        ChainedNode node = createAt(owner);
        node.setValue(lc);
        return node;
        }


    /*****************************************************************
     ********************* PageEntry methods *************************
     ****************************************************************/

    @Override
    public PageEntry<NodeLabel> getNextEntry()
        {
        return getTarget();
        }


    @Override
    public void link(PageEntry pe)
        {
        setTarget((ChainedNode)pe);
        }


    @Override
    public NodeLabel getValue()
        {
        return readLabelUnderLock();
        }

    // deep copy the value
    public ChainedNode deepCopy(LibraryChildNode owner)
        {
        // Copies the whole chain recursively, rebinding each cursor to the new owner; very long
        // chains use stack depth proportional to length.
        ChainedNode newNode = create(owner,  readLabelUnderLock().bindTo(owner));
        ChainedNode next = getTarget();
        if (next != null)
            {
            newNode.setTarget(next.deepCopy(owner));
            }
        return newNode;
        }
    }
