package minetra.engine;

/**
 * A list of {@link BranchImpl}s
 */
public final class BranchList extends LinkedNodeList<BranchImpl> {
    private final VersionSpace tree;
    
    public BranchList(VersionSpace tree) {
        this.tree = tree;
    }
    
    /**
     * Branches are prepended, so the list runs newest first.
     */
    public void addBranch(BranchImpl branch) {
        BranchListEntry blnode = BranchListEntry.create(this.tree.getRootOwner(), branch);
        this.prepend(blnode);
    }
    
    @Override
    public PageEntry<BranchImpl> getHead() {
        // The head is stored in the tree, not in this list.
        return this.tree.getRef();
    }
    
    @Override
    public void setHead(PageEntry<BranchImpl> node) {
        this.tree.setRef((BranchListEntry) node);
    }
    
    @Override
    public void releaseElement(BranchImpl branch) {
        // The branch itself is removed only when unlinkElement reports it was in this list.
        if (this.unlinkElement(branch))
            branch.removeBranch();
    }

}
