package minetra.engine;

/**
 * Record that links to a B-tree node allocated for the same owner library.
 */
public final class PageTreeNode extends TreeNodeRecord
{
  public PageTreeNode(Page p, int i)
  {
    super(p,i);
  }
  
  /**
   * Allocates the record and a B-tree node for the same owner, and links them.
   */
  public static PageTreeNode create(StoredLibrary owner)
  {
    final PageTreeNode p = allocate(owner);
    final BTreeNode ln = BTreeNode.allocate(owner);
    p.setLibraryRef(ln);
    return p;
  }

  /**
   * The linked B-tree node is freed before the record itself.
   */
  public void deleteNode()
  {
    getLibraryRef().unlinkAndFree();
    deleteObject();
  }
}
