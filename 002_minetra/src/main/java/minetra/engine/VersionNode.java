/*
 * Stores one version as an entry in a paged list. create gets an entry for the owning document
 * through forOwner and sets the version. link stores the following entry as this entry's
 * reference, and getNextEntry returns that reference.
 */
package minetra.engine;

/**
 * A paged list entry holding a version.
 */
public final class VersionNode extends PagedNodeReference {
    public VersionNode(Page page, int slot) {
        super(page, slot);
    }
    
    public static VersionNode create(LibraryChildNode doc, VersionImpl version) {
        VersionNode node = forOwner(doc);
        node.setNode(version);
        return node;
    }
    
    @Override
    public PageEntry<VersionImpl> getNextEntry() {
        return getReference();
    }
    
    @Override
    @SuppressWarnings("unchecked")
	public void link(@SuppressWarnings("rawtypes") PageEntry nextEntry) {
    	setReference((VersionNode)nextEntry);
    }
    
    @Override
    public VersionImpl getValue() {
        return getNode();
    }
}
