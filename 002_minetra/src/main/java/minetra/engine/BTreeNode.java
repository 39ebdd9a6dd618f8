package minetra.engine;

import com.minetra.error.MinetraException;

/**
 * The nodes link to siblings and to parents; a parent's reference count is the number of children
 * that point at it.
 */
public final class BTreeNode
    extends TreeNode
{
    public BTreeNode( final Page page, final int offset )
    {
        super( page, offset );
    }

    /**
     * Takes the new parent's count last. If the old parent drops to zero it is unlinked and freed
     * before the move finishes.
     */
    private void reparent( final BTreeNode parent )
    {
        final BTreeNode oldParent;
        if ( ( oldParent = getParent() ) != null ) {
            oldParent.decrementCount();
        }
        setParent( parent );
        if ( parent != null ) {
            parent.incrementCount();
        }
    }

    public void insertBetween( BTreeNode  before,
                               BTreeNode after   )
    {
        BTreeNode p;
        // Places this node right after before, or when before is null, right before after; if both
        // are null it does nothing. A parent is allocated when the neighbour has none.
        if ( before == null ) {
            if ( after == null ) {
                return;
            }
            p = after.getParent();
            if ( p == null ) {
                p = allocate( loadOwnerLibraryChild() );
                after.reparent( p );
            }
            before = after.getPrevious();
            if ( before != null ) {
                before.setNext( this );
            }
        } else {
            p = before.getParent();
            if ( p == null ) {
                p = allocate( loadOwnerLibraryChild() );
                before.reparent( p );
            }
            after = before.getNext();
            before.setNext( this );
        }
        if ( after != null ) {
            after.setPrevious( this );
        }
        reparent( p );
        setPrevious( before );
        setNext( after  );
        // A parent holds at most three children. A fourth splits them into two parents with two
        // each, and the new parent is linked after the old one one level up, which may split in
        // turn.
        if ( p.getRefCount() < 4 ) {
            return;
        }
        // Parent has too many children: move the last two under a new parent.
        BTreeNode node1 = this;
        BTreeNode t;
        // Walks back to the first sibling. This relies on the sibling chain breaking at each
        // parent boundary, which the split keeps by cutting the links between node2 and node3.
        while ( ( t = node1.getPrevious() ) != null ) {
            node1 = t;
        }
        final BTreeNode node2 = node1.getNext();
        final BTreeNode node3 = node2.getNext();
        final BTreeNode node4 = node3.getNext();
        node2.setNext( (BTreeNode) null );
        node3.setPrevious( null );
        final BTreeNode newParent = allocate( loadOwnerLibraryChild() );
        node3.reparent( newParent );
        node4.reparent( newParent );
        newParent.insertBetween( p, null );
    }

    public void unlink()
    {
        final BTreeNode before = getPrevious();
        final BTreeNode after  = getNext();
        if ( before != null ) {
            before.setNext( after );
        }
        if ( after != null ) {
            after.setPrevious( before );
        }
        reparent( null   );
        setPrevious( null );
        setNext( (BTreeNode) null );
    }
    
    
    /**
     * Increments the reference count.
     */
    private void incrementCount()
    {
        setRefCount( getRefCount() + 1 );
    }
    
    /**
     * Decrements the reference count for the node.
     * If the reference count becomes zero the node is unlinked and freed.
     */
    private void decrementCount()
    {
        final int r = getRefCount() - 1;
        setRefCount( r );

        //unlink and free if count is zero
        if ( r == 0 ) {
            unlinkAndFree();
        }
    }
    
    /**
     * Returns whether a node comes before <em>(return -1)</em> or after <em>(return 1)</em> another node.
     * @param a  the node to compare with <tt>b</tt>
     * @param b  the node to compare with <tt>a</tt>
     * @return <tt>-1</tt> if <tt>a</tt> comes before <tt>b</tt>;
     * <tt>1</tt> if <tt>a</tt> comes after <tt>b</tt>;
     * <tt>0</tt> if <tt>a</tt> and <tt>b</tt> are at the same position in the list;
     */
    public static int compareOrder( BTreeNode a, BTreeNode b )
    {
        // Climbs both nodes in step until they share a parent; this assumes both sit at the same
        // depth. Only adjacent siblings are decided; any other layout is reported as corruption.
        if ( a.equals( b ) ) return  0;
        while ( true ) {
            BTreeNode pa = a.getParent();
            BTreeNode pb = b.getParent();
            if ( pa == null ) {
                if ( pb != null ) {
                    throw new MinetraException( MinetraException.INTERNAL_ERROR, "Corrupt library tree structure" );
                }
                break;
            }
            if ( pa.equals( pb ) ) {
                break;
            }
            a = pa;
            b = pb;
        }
        BTreeNode na = a.getNext();
        // With no next sibling a is last, so it comes after b.
        if ( na == null ) {
            return 1;
        }
        if ( na.equals( b ) ) {
            return -1;
        }
        BTreeNode nb = b.getNext();
        if ( nb == null ) {
            return -1;
        }
        if ( nb.equals( a ) ) {
            return 1;
        }
        throw new MinetraException( MinetraException.INTERNAL_ERROR, "Corrupt library tree structure" );
    }

    public void unlinkAndFree()
    {
        unlink();
        deleteObject();
    }
}
