package minetra.engine;

/**
 * A list of {@link BlobRef}s
 */
public final class BranchList extends LinkedNodeList<BlobRef> {
    private final VersionSpace tree;
    
    public BranchList(VersionSpace tree) {
        this.tree = tree;
    }
    
    /**
     * Branches are prepended, so the list runs newest first.
     */
    public void addBranch(BlobRef branch) {
        XUpdateNode blnode = XUpdateNode.create(this.tree.getRootOwner(), branch);
        this.prepend(blnode);
    }
    
    @Override
    public PageEntry<BlobRef> getHead() {
        // The head is stored in the tree, not in this list.
        return this.tree.getRef();
    }
    
    @Override
    public void setHead(PageEntry<BlobRef> node) {
        this.tree.setRef((XUpdateNode) node);
    }
    
    @Override
    public void releaseElement(BlobRef branch) {
        // The branch itself is removed only when remove2 reports it was in this list.
        if (this.remove2(branch))
            branch.removeBranch();
    }

}
